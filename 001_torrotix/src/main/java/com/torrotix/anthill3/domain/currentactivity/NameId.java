/*
 * A name and id pair read from two ResultSet columns. create returns null unless both columns hold
 * values.
 */
package com.torrotix.anthill3.domain.currentactivity;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NameId implements Serializable {
    private static final long serialVersionUID = 1L;

    static NameId create(ResultSet rs, String nameCol, String idCol) throws SQLException {
        NameId result = null;
        String name = rs.getString(nameCol);
        long id = rs.getLong(idCol);
        // wasNull reports on the last column read, which is the id, so getLong must stay after
        // getString. For example, a NULL id reads as 0, wasNull is true, and the method returns
        // null.
        if ( ! rs.wasNull() ) {
            if (name != null) {
                result = new NameId(name, id);
            }
        }
        return result;
    }

    ////
    //// Instance
    ////

    private String name;
    private long id;

    NameId(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
}
