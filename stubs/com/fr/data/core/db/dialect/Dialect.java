package com.fr.data.core.db.dialect;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's database dialect: quotes names with the connection's identifier
 * quote string.
 */
public class Dialect {
    private final String quote;

    public Dialect(Connection conn) throws SQLException {
        quote = conn.getMetaData().getIdentifierQuoteString().trim();
    }

    public String column2SQL(String name) {
        return quote + name + quote;
    }
}
