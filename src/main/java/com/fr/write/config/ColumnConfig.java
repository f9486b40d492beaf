package com.fr.write.config;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.DMLReport;

/**
 * One column of the table and where its value comes from: a cell, a cell group, a parameter, a
 * widget, a formula or a plain value.
 */
public class ColumnConfig {
    private final String columnName;
    private final Object columnValue;
    private final boolean key;
    private final Object defValue;

    public ColumnConfig(String columnName, Object columnValue, boolean key) {
        this(columnName, columnValue, key, null);
    }

    /**
     * @param defValue bound in place of a null value
     */
    public ColumnConfig(String columnName, Object columnValue, boolean key, Object defValue) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.key = key;
        this.defValue = defValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getColumnValue() {
        return columnValue;
    }

    public boolean isKey() {
        return key;
    }

    public Object getDefValue() {
        return defValue;
    }

    /**
     * Whether the report in the calculator marks the current row of this column's cell deleted.
     */
    public boolean isDeleted(Calculator calculator) {
        DMLReport report = (DMLReport) calculator.getAttribute(DMLReport.KEY);
        return report != null && columnValue instanceof ColumnRow && report.isDeleted((ColumnRow) columnValue);
    }
}
