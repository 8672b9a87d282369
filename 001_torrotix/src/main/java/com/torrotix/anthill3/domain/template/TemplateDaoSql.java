/*
 * Answers whether a template is in use by running the query stored under GET_USE_COUNT with the
 * template id and checking its USE_COUNT column. Getting the connection, looking up the statement
 * and closing it come from DaoSql, and SQL failures are logged and rethrown as
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.template;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The TemplateDaoSql class provides the basic SQL functionality for restoring or persisting
 * Template objects.
 */
public class TemplateDaoSql
    extends DaoSql {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(TemplateDaoSql.class.getName());


    /**
     * Key handed to getStatement for the use-count query, which must take the template id as its
     * only parameter and return a USE_COUNT column.
     */
    private static final String GET_USE_COUNT = "GET_USE_COUNT";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * @return true if the template is in use.
     */
    public boolean isUsed(Long templateId) throws PersistenceException {
        boolean result = false;
        // Unboxed before any database work, so a null templateId throws NullPointerException here.
        long id = templateId.longValue();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_USE_COUNT));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Only the first row is read; no row leaves the answer false, and a NULL count reads
            // as 0 through getInt, which is also false.
            if (rs.next()) {
                result = rs.getInt("USE_COUNT") > 0;
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error checking template: " 
                    + e.getMessage(), e);
            // Logged before it is thrown; the finally block still closes the statement.
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }

        return result;
    }

} // TemplateDaoSql
