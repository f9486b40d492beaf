/*
 * Checks InsertConfig end to end on H2: one insert per report row, the value sources, cell groups,
 * array expansion, charset re-encoding, the row filter, ignored columns and the submit jobs.
 */
package com.fr.write.config;

import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.cache.Attachment;
import com.fr.general.FArray;
import com.fr.general.data.FormulaCondition;
import com.fr.report.CellReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.stable.FormulaProvider;
import com.fr.stable.js.WidgetName;
import com.fr.stable.xml.FRFile;
import com.fr.write.DMLReport;
import com.fr.write.NameSubmitJob;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class InsertConfigTest extends H2TableTest {
    @Test
    void insertsOneTableRowPerReportRow() throws Exception {
        CellReport report = new CellReport().setCell("A1", 1, 2, 3).setCell("B1", "Ann", "Bob", "Cy");
        execute(new InsertConfig(), calculator(report),
                new ColumnConfig("id", A1, true), new ColumnConfig("name", B1, false));
        assertEquals(List.of("1|Ann|null|null", "2|Bob|null|null", "3|Cy|null|null"), rows());
    }

    @Test
    void takesEachColumnFromItsSource() throws Exception {
        Calculator calculator = calculator(new CellReport().setCell("A1", 1, 2));
        // The pushed name space supplies both the parameter region and the widget comment, which
        // repeat on every row, while the formula uses each row's A1, giving 10 and 20.
        calculator.pushNameSpace(ParameterMapNameSpace.create(Map.of("region", "north", "comment", "hi")));
        execute(new InsertConfig(), calculator, new ColumnConfig("id", A1, true),
                new ColumnConfig("name", new Parameter("region"), false),
                new ColumnConfig("amount", new FormulaProvider("=A1 * 10"), false),
                new ColumnConfig("note", new WidgetName("comment"), false));
        assertEquals(List.of("1|north|10|hi", "2|north|20|hi"), rows());
    }

    @Test
    void leavesAColumnNullWhenItsFormulaFails() throws Exception {
        // The formula "=A1 +" cannot be evaluated; amount is left null and the row is still
        // inserted.
        execute(new InsertConfig(), calculator(new CellReport().setCell("A1", 1)),
                new ColumnConfig("id", A1, true), new ColumnConfig("amount", new FormulaProvider("=A1 +"), false));
        assertEquals(List.of("1|null|null|null"), rows());
    }

    @Test
    void runsOnePassPerCellGroupPosition() throws Exception {
        CellReport report = new CellReport().setCell("A1", 1, 2).setCell("B1", 10, 20).setCell("C1", 30, 40);
        // Pass 0 binds amount to B1 (10, 20) and pass 1 to C1 (30, 40); each pass inserts both
        // report rows, so four rows come back.
        execute(new InsertConfig(), calculator(report), new ColumnConfig("id", A1, true),
                new ColumnConfig("amount", new ColumnRowGroup(B1, ColumnRow.valueOf("C1")), false));
        assertEquals(List.of("1|null|10|null", "1|null|30|null", "2|null|20|null", "2|null|40|null"), rows());
    }

    @Test
    void turnsArraysIntoRows() throws Exception {
        InsertConfig config = new InsertConfig();
        // Scalars repeat and FArrays multiply: one scalar times two times two gives four rows, the
        // first array varying slowest.
        assertEquals(List.of(List.of("a", 1, "x"), List.of("a", 1, "y"), List.of("a", 2, "x"), List.of("a", 2, "y")),
                values(config.extractByValues2ColumnBatch(new Object[]{"a", new FArray(1, 2), new FArray("x", "y")})));
        Attachment first = new Attachment(new byte[]{1});
        Attachment second = new Attachment(new byte[]{2});
        Attachment third = new Attachment(new byte[]{3});
        // Arrays of attachments line up by position instead: three rows, the shorter p, q
        // repeating its last value and the empty FArray giving an empty string.
        assertEquals(List.of(List.of(first, "p", ""), List.of(second, "q", ""), List.of(third, "q", "")),
                values(config.extractByValues2ColumnBatch(new Object[]{new FArray(first, second, third), new FArray("p", "q"), new FArray()})));
        // An empty FArray beside a scalar still yields one row, with an empty string in its place.
        assertEquals(List.of(List.of("", "b")), values(config.extractByValues2ColumnBatch(new Object[]{new FArray(), "b"})));
        assertArrayEquals(new byte[]{7}, (byte[]) config.extractByValues2ColumnBatch(new Object[]{new FRFile(new byte[]{7})})[0].get(0));
    }

    private static List<List<Object>> values(BatchDMLConfig.BatchDMLColumnValues[] rows) {
        return Arrays.stream(rows).map(row -> Arrays.asList(row.toArray())).toList();
    }

    @Test
    void reencodesStringsWhenBothCharsetsResolve() throws Exception {
        Calculator calculator = calculator(new CellReport().setCell("A1", 1));
        // With both charsets set, each string's UTF-8 bytes are read as ISO-8859-1: é, bytes C3
        // A9, becomes Ã©; the two-element FArray gives two rows for id 1.
        calculator.pushNameSpace(ParameterMapNameSpace.create(Map.of(
                "$$_NEWCHAR", "UTF-8", "$$_ORIGINALCHAR", "ISO-8859-1", "names", new FArray("é", "ü"))));
        execute(new InsertConfig(), calculator, new ColumnConfig("id", A1, true), new ColumnConfig("name", new Parameter("names"), false));
        assertEquals(List.of("1|Ã©|null|null", "1|Ã¼|null|null"), rows());
    }

    @Test
    void leavesOutAllNullRowsAndRowsFailingTheCondition() throws Exception {
        // Row 3 is all null and row 2's amount -3 fails amount > 0, so only row 1 goes in.
        CellReport report = new CellReport().setCell("A1", 1, 2, null).setCell("B1", 5, -3, null);
        InsertConfig config = new InsertConfig();
        config.setCondition(new FormulaCondition("amount > 0"));
        execute(config, calculator(report), new ColumnConfig("id", A1, true), new ColumnConfig("amount", B1, false));
        assertEquals(List.of("1|null|5|null"), rows());
        // With the condition set to null, a second run adds no row.
        config.setCondition(null);
        config.execute(conn, calculator(report));
        assertEquals(1, rows().size());
    }

    @Test
    void leavesOutIgnoredColumnsAndEmptyFormulas() throws Exception {
        // The configs now target table u, for which the note column is left out though it is bound
        // to B1.
        conn.createStatement().execute("ALTER TABLE t RENAME TO u");
        table = "u";
        execute(new InsertConfig(), calculator(new CellReport().setCell("A1", 1).setCell("B1", "Ann")),
                new ColumnConfig("id", A1, true), new ColumnConfig("note", B1, false),
                new ColumnConfig("amount", new FormulaProvider("="), false), new ColumnConfig("name", B1, false));
        // Note and the empty formula "=" drop out, so only id and name are written.
        assertEquals(List.of("1|Ann|null|null"), rows());
        // With note as the sole column nothing is left to write, and no row is added.
        execute(new InsertConfig(), calculator(new CellReport().setCell("B1", "Bo")), new ColumnConfig("note", B1, false));
        assertEquals(1, rows().size());
    }

    @Test
    void runsSubmitJobsWithTheLastAcceptedRowAndPutsPTagBack() throws Exception {
        List<Object> seen = new ArrayList<Object>();
        InsertConfig config = new InsertConfig();
        config.setSubmitJobList(List.of(new NameSubmitJob("record", calculator -> {
            seen.add(calculator.resolveVariable("name"));
            seen.add(calculator.getAttribute(DMLConfig.P_TAG));
        })));
        Calculator calculator = calculator(new CellReport().setCell("A1", 1, 2).setCell("B1", "Ann", "Bob"));
        calculator.setAttribute(DMLConfig.P_TAG, "p");
        execute(config, calculator, new ColumnConfig("id", A1, true), new ColumnConfig("name", B1, false));
        // A report whose only row is all null is left out, so this run adds no entries to seen.
        calculator.setAttribute(DMLReport.KEY, new CellReport().setCell("A1", (Object) null));
        config.execute(conn, calculator);
        // The job ran once, after the first run, seeing Bob from the last accepted row and no
        // P_TAG; afterward P_TAG is back to p.
        assertEquals(Arrays.asList("Bob", null), seen);
        assertEquals("p", calculator.getAttribute(DMLConfig.P_TAG));
    }
}
