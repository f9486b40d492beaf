package com.fr.write.batch;

import com.fr.data.core.db.dialect.Dialect;

import java.util.ArrayList;
import java.util.List;

/**
 * The key columns of a statement, each matched with = on a bound parameter.
 */
public class Where {
    private final List<String> columns = new ArrayList<String>();

    public void addColumn(String columnName, int sqlType, int op, Object value) {
        columns.add(columnName);
    }

    /**
     * " WHERE k1 = ? AND k2 = ?", the names quoted by the dialect.
     */
    public String toStatementSQLString(Dialect dialect) {
        StringBuilder sql = new StringBuilder(" WHERE ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? " AND " : "").append(dialect.column2SQL(columns.get(i))).append(" = ?");
        }
        return sql.toString();
    }
}
