/*
 * Holds a name the dialect quotes whole.
 */
package com.fr.data.core.db;

import com.fr.data.core.db.dialect.Dialect;

/**
 * Stand-in for the platform's database table reference.
 */
public class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toStatementSQLString(Dialect dialect) {
        return dialect.column2SQL(name);
    }
}
