package com.fr.general.data;

import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.script.NameSpace;
import com.fr.stable.UtilEvalError;

import java.util.Arrays;

/**
 * Stand-in for the platform's formula condition: a row passes when the formula, with the row's
 * column names bound to its values, is true. An empty formula passes every row.
 */
public class FormulaCondition implements Condition {
    private final String formula;

    public FormulaCondition(String formula) {
        this.formula = formula;
    }

    public int[] evalTableData(DataModel model, int[] rows, int column, Calculator calculator) {
        return Arrays.stream(rows).filter(row -> formula.isEmpty() || passes(model, row, calculator)).toArray();
    }

    private boolean passes(DataModel model, int row, Calculator calculator) {
        NameSpace columns = name -> {
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (model.getColumnName(i).equals(name)) {
                    return model.getValueAt(row, i);
                }
            }
            return null;
        };
        calculator.pushNameSpace(columns);
        try {
            return Boolean.TRUE.equals(calculator.evalValue(formula));
        } catch (UtilEvalError e) {
            FRLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        } finally {
            calculator.removeNameSpace(columns);
        }
    }
}
