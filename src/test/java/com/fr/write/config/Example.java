/*
 * Runs an InsertConfig, then a DeleteConfig, against an H2 table in memory, swapping the report in
 * the calculator between them; each config resolves its columns per report row through that
 * report.
 */
package com.fr.write.config;

import com.fr.data.core.db.Table;
import com.fr.report.CellReport;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.FormulaProvider;
import com.fr.write.DMLReport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Plays the server's part: submits a small report into a table on H2 with an InsertConfig, then
 * deletes one of its rows with a DeleteConfig, printing the table after each.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // DATABASE_TO_UPPER=FALSE keeps names as written, so the lowercase names the dialect
        // quotes match the table staff.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:example;DATABASE_TO_UPPER=FALSE")) {
            conn.createStatement().execute("CREATE TABLE staff (id INT PRIMARY KEY, name VARCHAR(40), salary INT)");

            Calculator calculator = new Calculator();
            // Each setCell gives one value per report row, so the insert runs three times.
            calculator.setAttribute(DMLReport.KEY, new CellReport()
                    .setCell("A1", 1, 2, 3)
                    .setCell("B1", "Ann", "Bob", "Cy")
                    .setCell("C1", 3000, 3200, 2800));
            InsertConfig insert = new InsertConfig();
            insert.setTable(new Table("staff"));
            insert.setColumnConfigList(List.of(
                    new ColumnConfig("id", ColumnRow.valueOf("A1"), true),
                    new ColumnConfig("name", ColumnRow.valueOf("B1"), false),
                    new ColumnConfig("salary", new FormulaProvider("=C1 * 12"), false)));
            insert.execute(conn, calculator);
            print("After the insert:", conn);

            // One report row with id 2; only id is a key, so the delete matches on id and leaves
            // ids 1 and 3.
            calculator.setAttribute(DMLReport.KEY, new CellReport().setCell("A1", 2).setCell("B1", "Bob"));
            DeleteConfig delete = new DeleteConfig();
            delete.setTable(new Table("staff"));
            delete.setColumnConfigList(List.of(
                    new ColumnConfig("name", ColumnRow.valueOf("B1"), false),
                    new ColumnConfig("id", ColumnRow.valueOf("A1"), true)));
            delete.execute(conn, calculator);
            print("After deleting id 2:", conn);
        }
    }

    private static void print(String title, Connection conn) throws SQLException {
        System.out.println(title);
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT id, name, salary FROM staff ORDER BY id")) {
            while (rs.next()) {
                // getInt returns 0 for an SQL NULL, so a missing salary would print as 0.
                System.out.println("  " + rs.getInt(1) + " | " + rs.getString(2) + " | " + rs.getInt(3));
            }
        }
    }
}
