/*
 * Stores and loads ScriptedWorkflowCaseSelector rows over JDBC, taking named SQL text from
 * getStatement and binding parameters in order with a counter that goes up before each set call.
 * insert writes the id, version, name, description and script. update writes a version one higher
 * and passes the old version along with the id, treating zero changed rows as a concurrent change.
 * restoreForName runs a query and hands its result set to restore, which builds an object from the
 * first row. getNotificationSchemeNamesForCaseSelector collects scheme names for a selector id,
 * and every method closes its statement, and any result set, in a finally block.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.log4j.Logger;

public class ScriptedWorkflowCaseSelectorDaoSql extends DaoSql {

    private static final Logger log = 
            Logger.getLogger(ScriptedWorkflowCaseSelectorDaoSql.class.getName());
    
    // ********************************************************************************************
    // SQL statement names
    // ********************************************************************************************
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * Takes the selector id as its only parameter; its rows must carry a SCHEME_NAME column, read
     * by getNotificationSchemeNamesForCaseSelector.
     */
    static final String GET_NOTI_SCHEME_USING_CASE_SELECTOR = "GET_NOTI_SCHEME_USING_CASE_SELECTOR";
    
    @Override
    public void delete(Persistent target) throws PersistenceException {
        final long id = target.getId();
        
        PreparedStatement stmt = null;
        // Parameters are 1-based, so col is incremented before every set call; the order of binds
        // must match the placeholder order of the named statement.
        int col = 0;
        int deleteCount = 0;
        
        try {
            String sql = getStatement("DELETE");
            stmt = getConnection().prepareStatement(sql);
            
            col++;
            stmt.setLong(col, id);
            // The DELETE statement takes the id in two placeholders; binding it only once would
            // leave a parameter unset.
            col++;
            stmt.setLong(col, id);
            
            deleteCount = stmt.executeUpdate();
            
            // No matching row is reported as an error; this PersistenceException is not a
            // SQLException, so it passes the catch below unchanged.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    @Override
    public void insert(Persistent target) throws PersistenceException {
        final long id = target.getId();
        final long ver = target.getVer();
        
        PreparedStatement stmt = null;
        int col = 0;
        
        try {
            // A target of another Persistent type fails here with ClassCastException, which the
            // catch-all wraps as a PersistenceException.
            ScriptedWorkflowCaseSelector myTarget = (ScriptedWorkflowCaseSelector) target;

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            
            // Null strings are bound with setNull as VARCHAR, so the bind order id, version, name,
            // description, script stays the same either way.
            if (myTarget.getName() != null) {
                col++;
                stmt.setString(col, myTarget.getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            if (myTarget.getDescription() != null) {
                col++;
                stmt.setString(col, myTarget.getDescription());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            if (myTarget.getScript() != null) {
                col++;
                stmt.setString(col, myTarget.getScript());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    
    @Override
    public void update(Persistent target) throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // For example, a stored version of 3 makes this update write 4, and only a row still at 3
        // will match.
        final long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int col = 0;
        int updateCount = 0;
        
        try {
            ScriptedWorkflowCaseSelector myTarget = (ScriptedWorkflowCaseSelector) target;

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // Bind order is new version, name, description, script, then id and old version, six
            // parameters in all.
            col++;
            stmt.setLong(col, newVer);
            
            if (myTarget.getName() != null) {
                col++;
                stmt.setString(col, myTarget.getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            if (myTarget.getDescription() != null) {
                col++;
                stmt.setString(col, myTarget.getDescription());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            if (myTarget.getScript() != null) {
                col++;
                stmt.setString(col, myTarget.getScript());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            
            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            
            // Zero rows means the id is gone or the version no longer matches; the unchecked
            // ConcurrentModificationException is not caught as a SQLException and reaches the
            // caller unwrapped.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version only advances after a successful update, so a failed call
            // leaves the object matching the stored version.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    

    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name skips the query and returns null.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                
                rs = stmt.executeQuery();
                // restore consumes at most one row, so any further rows with the same name are
                // ignored.
                result = restore(rs);
            }
            catch (SQLException e) {
                PersistenceException ex = 
                    new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        ScriptedWorkflowCaseSelector result = null;
        
        try {
            // An empty result set leaves result null, which is returned to the caller.
            if (rs.next()) {
                // begin data values from database query
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                String script = rs.getString("SCRIPT");
                // end data values from database query

                ClassMetaData md = ClassMetaData.get(ScriptedWorkflowCaseSelector.class);
                FieldMetaData fmd = null;
                
                result = new ScriptedWorkflowCaseSelector(false);
                result.setId(id);
                result.setVer(ver);

                // The string values are set through field metadata looked up by these names, not
                // through setters.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("script");
                fmd.injectValue(result, script);

            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    public String[] getNotificationSchemeNamesForCaseSelector(Long id)
            throws PersistenceException {
        // Names are gathered in a raw list and copied into a String array once the result set is
        // read.
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_NOTI_SCHEME_USING_CASE_SELECTOR));
            // A null id fails here when unboxed, and the catch-all turns that into a
            // PersistenceException.
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            while (rs.next()) {
                String notificationName = rs.getString("SCHEME_NAME");
                resultList.add(notificationName);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring names from", e);
        }
        finally {
            close(rs, stmt);
        }

        // The array is sized from the list, so a selector used by no scheme gives an empty array
        // rather than null.
        String[] result = new String[resultList.size()];
        result = (String[]) resultList.toArray(result);

        return result;
    }
}
