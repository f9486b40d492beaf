package com.fr.write.config;

import com.fr.report.CellReport;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InsertConfigTest extends H2TableTest {
    @Test
    void insertsOneTableRowPerReportRow() throws Exception {
        CellReport report = new CellReport().setCell("A1", 1, 2, 3).setCell("B1", "Ann", "Bob", "Cy");
        execute(new InsertConfig(), calculator(report),
                new ColumnConfig("id", A1, true), new ColumnConfig("name", B1, false));
        assertEquals(List.of("1|Ann|null|null", "2|Bob|null|null", "3|Cy|null|null"), rows());
    }
}
