package com.fr.write;

import com.fr.script.Calculator;

/**
 * What the report drives once per row while a config submits.
 */
public interface DBWriteAction {
    void run(int rowCount, Calculator calculator, int rowIndex) throws Exception;
}
