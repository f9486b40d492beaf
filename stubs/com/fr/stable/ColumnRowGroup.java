/*
 * Fixed array of cells, indexed from zero.
 */
package com.fr.stable;

/**
 * Stand-in for the platform's group of cells.
 */
public class ColumnRowGroup {
    private final ColumnRow[] columnRows;

    public ColumnRowGroup(ColumnRow... columnRows) {
        this.columnRows = columnRows;
    }

    public int getSize() {
        return columnRows.length;
    }

    public ColumnRow getColumnRow(int index) {
        return columnRows[index];
    }
}
