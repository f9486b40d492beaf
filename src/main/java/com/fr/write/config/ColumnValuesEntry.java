package com.fr.write.config;

/**
 * One row of column values waiting in the batch, with whether it was deleted and modified.
 */
public class ColumnValuesEntry {
    private final Object[] columnValues;
    private final boolean delete;
    private final boolean modified;

    public ColumnValuesEntry(Object[] columnValues, boolean delete, boolean modified) {
        this.columnValues = columnValues;
        this.delete = delete;
        this.modified = modified;
    }

    public Object[] getColumnValues() {
        return columnValues;
    }

    public boolean isModified() {
        return modified;
    }
}
