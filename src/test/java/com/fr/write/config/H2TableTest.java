/*
 * Gives each test an H2 table t in memory, a calculator carrying a CellReport, and helpers that
 * run a BatchDMLConfig and list the table's rows in a fixed order.
 */
package com.fr.write.config;

import com.fr.data.core.db.Table;
import com.fr.report.CellReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.DMLReport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A connection to a fresh H2 database in memory holding an empty table t (named by table).
 */
abstract class H2TableTest {
    static final ColumnRow A1 = ColumnRow.valueOf("A1");
    static final ColumnRow B1 = ColumnRow.valueOf("B1");
    Connection conn;
    /**
     * A test that renames t sets this so execute and rows use the new name.
     */
    String table = "t";

    @BeforeEach
    void createTable() throws SQLException {
        // An unnamed in-memory database belongs to this one connection, so each test starts empty
        // and close drops it.
        conn = DriverManager.getConnection("jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE");
        conn.createStatement().execute("CREATE TABLE t (id INT, name VARCHAR(40), amount INT, note VARCHAR(40))");
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    static Calculator calculator(CellReport report) {
        Calculator calculator = new Calculator();
        calculator.setAttribute(DMLReport.KEY, report);
        return calculator;
    }

    /**
     * Sets the table and the columns before execute, which reads both.
     */
    void execute(BatchDMLConfig config, Calculator calculator, ColumnConfig... columns) throws Exception {
        config.setTable(new Table(table));
        config.setColumnConfigList(List.of(columns));
        config.execute(conn, calculator);
    }

    List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<String>();
        // Ordering by all four columns keeps the list stable; a NULL prints as null, giving
        // entries like 1|Ann|null|null.
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1, 2, 3, 4")) {
            while (rs.next()) {
                rows.add(rs.getObject(1) + "|" + rs.getObject(2) + "|" + rs.getObject(3) + "|" + rs.getObject(4));
            }
        }
        return rows;
    }
}
