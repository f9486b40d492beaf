package com.fr.report;

import com.fr.script.Calculator;
import com.fr.script.NameSpace;
import com.fr.stable.ColumnRow;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's filled-in report: each cell holds a column of values, one a row.
 */
public class CellReport implements DMLReport {
    private final Map<ColumnRow, Object[]> cells = new HashMap<ColumnRow, Object[]>();
    private final Set<Integer> deletedRows = new HashSet<Integer>();
    private int currentRow = -1;

    public CellReport setCell(String cell, Object... values) {
        cells.put(ColumnRow.valueOf(cell), values);
        return this;
    }

    public void markDeleted(int row) {
        deletedRows.add(row);
    }

    /**
     * Runs action once for each row of the longest related cell, with a name space that resolves
     * each cell (as a ColumnRow or written "A1") to its value in that row.
     */
    public int setCurrentColumnRow(ColumnRow[] related, ColumnRow current, Calculator calculator, DBWriteAction action, int rowIndex) throws Exception {
        int rows = 0;
        for (ColumnRow columnRow : related) {
            rows = Math.max(rows, cells.getOrDefault(columnRow, new Object[0]).length);
        }
        NameSpace rowValues = name -> {
            Object[] values = cells.get(name instanceof String ? ColumnRow.valueOf((String) name) : name);
            return values == null || currentRow >= values.length ? null : values[currentRow];
        };
        calculator.pushNameSpace(rowValues);
        try {
            for (currentRow = 0; currentRow < rows; currentRow++) {
                action.run(currentRow, calculator, rowIndex);
            }
        } finally {
            calculator.removeNameSpace(rowValues);
            currentRow = -1;
        }
        return rows;
    }

    public boolean isDeleted(ColumnRow columnRow) {
        return cells.containsKey(columnRow) && deletedRows.contains(currentRow);
    }
}
