/*
 * Checks DeleteConfig against table t filled with ids 1 to 3, where the report's A1 holds ids 1
 * and 3 and B1 holds names x and y.
 */
package com.fr.write.config;

import com.fr.report.CellReport;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeleteConfigTest extends H2TableTest {
    final CellReport report = new CellReport().setCell("A1", 1, 3).setCell("B1", "x", "y");

    @BeforeEach
    void fillTable() throws SQLException {
        conn.createStatement().execute("INSERT INTO t (id, name) VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    }

    @Test
    void deletesRowsMatchedOnTheKeyWhenTheKeyIsNotTheFirstColumn() throws Exception {
        execute(new DeleteConfig(), calculator(report),
                new ColumnConfig("name", B1, false), new ColumnConfig("id", A1, true));
        // Names x and y match no stored name, yet ids 1 and 3 go, so only the key column id,
        // listed second, picks the rows.
        assertEquals(List.of("2|b|null|null"), rows());
    }

    @Test
    void deletesNothingWithoutAKeyColumn() throws Exception {
        execute(new DeleteConfig(), calculator(report), new ColumnConfig("id", A1, false));
        assertEquals(3, rows().size());
    }
}
