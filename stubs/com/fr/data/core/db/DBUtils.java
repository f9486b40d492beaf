package com.fr.data.core.db;

import com.fr.cache.Attachment;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.stable.Primitive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the platform's database utilities.
 */
public final class DBUtils {
    private DBUtils() {
    }

    /**
     * Binds value at index for its column type: a null value takes defValue, else SQL NULL; an
     * Attachment binds its bytes.
     */
    public static void applyColumnTypeValue(Dialect dialect, Connection conn, Table table, String columnName, Object defValue,
            PreparedStatement pstmt, int index, int sqlType, Object value) throws SQLException {
        if (value == null || value == Primitive.NULL) {
            value = defValue;
        }
        if (value == null || value == Primitive.NULL) {
            pstmt.setNull(index, sqlType);
        } else {
            pstmt.setObject(index, value instanceof Attachment ? ((Attachment) value).getBytes() : value, sqlType);
        }
    }
}
