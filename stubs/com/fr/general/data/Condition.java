package com.fr.general.data;

import com.fr.script.Calculator;

/**
 * Stand-in for the platform's row condition.
 */
public interface Condition {
    /**
     * The rows of model, among rows, that pass.
     */
    int[] evalTableData(DataModel model, int[] rows, int column, Calculator calculator);
}
