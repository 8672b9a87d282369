/*
 * Static helpers that turn nullable JDBC columns into Java values.
 */
package com.torrotix.anthill3.domain.currentactivity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

final class Sql {
    private Sql() {
        // Throwing here prevents instantiation even through reflection.
        throw new UnsupportedOperationException();
    }

    public static Long getLong(ResultSet rs, String col) throws SQLException {
        Long result = null;
        long v = rs.getLong(col);
        // Tells SQL NULL apart from a real 0, which getLong alone cannot do.
        if (!rs.wasNull()) {
            result = v;
        }
        return result;
    }
    
    public static long getTimestampPrimitive(ResultSet rs, String col)
    throws SQLException {
        // A NULL timestamp becomes 0, which cannot be told apart from the epoch.
        long result = 0;
        Timestamp ts = rs.getTimestamp(col);
        if (ts != null) {
            result = ts.getTime();
        }
        return result;
    }
}
