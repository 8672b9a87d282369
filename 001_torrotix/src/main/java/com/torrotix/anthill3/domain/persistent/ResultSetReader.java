package com.torrotix.anthill3.domain.persistent;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates a typed object from a query result row.
 */
public interface ResultSetReader<R> extends Serializable {
    /**
     *  Restores exactly one object from the result set using the current cursor position.
     *  While this method definitely can move the row cursor for the resultset be aware
     *  that this can have adverse affects on repeatable queries.
     *  
     *  @param rs the result set
     *  @return the restored object
     */
    public R restore(ResultSet rs) throws SQLException;
}
