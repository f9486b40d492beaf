/*
 * Presents a list of Object[] rows as a DataModel, with column i named columnNames[i]; getValueAt
 * casts the row at that index and reads element column, so each row needs at least
 * getColumnCount() entries.
 */
package com.fr.write.config;

import com.fr.general.data.DataModel;

import java.util.List;

/**
 * A table over rows of Object[] with the given column names.
 */
public class SimpleDataModel implements DataModel {
    private final List rows;
    private final String[] columnNames;

    public SimpleDataModel(List rows, String[] columnNames) {
        this.rows = rows;
        this.columnNames = columnNames;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Object getValueAt(int row, int column) {
        return ((Object[]) rows.get(row))[column];
    }
}
