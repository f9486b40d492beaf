package com.fr.write;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;

/**
 * A filled-in report as the submission sees it.
 */
public interface DMLReport {
    /**
     * Calculator attribute that holds the report being submitted.
     */
    String KEY = "DMLReport";

    /**
     * Runs action once per report row over the related cells, with the row's cell values
     * resolvable through the calculator, and returns how many rows ran (0 when no cell is
     * related).
     */
    int setCurrentColumnRow(ColumnRow[] related, ColumnRow current, Calculator calculator, DBWriteAction action, int rowIndex) throws Exception;

    /**
     * Whether the current row of the cell is marked deleted.
     */
    boolean isDeleted(ColumnRow columnRow);
}
