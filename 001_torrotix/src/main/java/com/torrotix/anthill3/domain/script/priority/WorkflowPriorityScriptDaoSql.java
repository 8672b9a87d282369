package com.torrotix.anthill3.domain.script.priority;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * SQL implementation of workflow priority script DAO.
 */
public class WorkflowPriorityScriptDaoSql
    extends DaoSql {
    /**
     * Log4j logger
     */
    private static final Logger log = Logger.getLogger(WorkflowPriorityScriptDaoSql.class.getName());
    
    // SQL statement names ----------------------------------------------------
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * Statement names must match the keys the SQL text is looked up by.
     */
    protected static final String GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT = "GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT";
    
    protected void assertScriptGroupWritePermission(WorkflowPriorityScript script) {
        // Write permission is checked against the script's group handle, so the group need not be
        // loaded.
        Authority.getInstance().assertPermission(script.scriptGroupHandle, "write");
    }

    /**
     * Insert a persistent object into the database.
     * 
     * @param persistent The persistent component to insert
     * 
     * @throws PersistenceException If there is an error storing the object
     */
    @Override
    public void insert(Persistent persistent)
    throws PersistenceException {
        long id = persistent.getId();
        long ver = persistent.getVer();
        
        PreparedStatement stmt = null;
        try {
            WorkflowPriorityScript script = (WorkflowPriorityScript) persistent;
            
            // Make sure we can write to the script group 
            assertScriptGroupWritePermission(script);
            
            stmt = this.getConnection()
                    .prepareStatement(getStatement("INSERT"));
            
            // The parameter order must match the INSERT statement's column order.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, script.getName());
            stmt.setString(4, script.getDescription());
            stmt.setString(5, script.getLanguage());
            stmt.setString(6, script.getBody());
            DaoSqlHelper.setLong(stmt, 7, script.scriptGroupHandle);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing workflow priority script in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Updates the database representation of a persistent object.
     * 
     * @param persistent The persistent object to be updated
     * 
     * @throws PersistenceException If there is an error updating the object
     */
    @Override
    public void update(Persistent persistent)
    throws PersistenceException {
        long id = persistent.getId();
        long oldVer = persistent.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Optimistic locking: the row is written with ver+1 only where VERSION still equals the
        // old value. For example, ver 4 writes 5 where VERSION = 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        
        int updateCount = 0;
        try {
            WorkflowPriorityScript script = (WorkflowPriorityScript) persistent;

            // Make sure we can write to the script group 
            assertScriptGroupWritePermission(script);
            
            stmt = getConnection()
                    .prepareStatement(getStatement("UPDATE"));
            
            stmt.setLong(1, newVer);
            stmt.setString(2, script.getName());
            stmt.setString(3, script.getDescription());
            stmt.setString(4, script.getLanguage());
            stmt.setString(5, script.getBody());
            DaoSqlHelper.setLong(stmt, 6, script.scriptGroupHandle);
            stmt.setLong(7, id);
            stmt.setLong(8, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Zero rows means the row was changed or removed since it was read.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The in-memory version advances only after a successful write, so a failed update can
            // be retried with the old version.
            persistent.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating workflow priority script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Restore a persistent object from an SQL result set.
     * 
     * @param rs The result set; its next row is read
     * 
     * @return A persistent object matching the next result set row, or null
     *     if there is no further row
     */
    @Override
    public Persistent restore(ResultSet rs)
    throws PersistenceException {
        WorkflowPriorityScript result = null;
        
        try {
            // Reads at most one row and returns null when there is none. Any further rows are left
            // unread.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                // Any non-zero CAN_DELETE means deletable.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String language = rs.getString("LANGUAGE");
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                String script = rs.getString("SCRIPT");
                
                // Marked not new. Fields are injected through metadata instead of setters so the
                // restored object is not flagged dirty, and canDelete has no setter.
                result = new WorkflowPriorityScript(false);
                result.setId(id);
                result.setVer(ver);

                ClassMetaData cmd = ClassMetaData.get(WorkflowPriorityScript.class);
                FieldMetaData fmd = null;
                
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                cmd.injectFieldValue(result, "language", language);
                
                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
                
                // Only the handle is restored. The group is resolved when getScriptGroup is first
                // called.
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring workflow priority script from database", e);
        }
        
        return result;
    }

    /**
     * Restore a persistent object given its unique name.
     * 
     * @param name The object name
     * 
     * @return The persistent object matching the name, or null if one was not found
     *     
     * @throws PersistenceException If there is an error restoring the object
     */
    public Persistent restoreForName(String name)
    throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name returns null without querying.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                stmt.setLong(2, user.getId());
                rs = stmt.executeQuery();
                
                // Only the first matching row is used.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring workflow priority script from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }

    /**
     * Deletes a persistent object
     * 
     * @param persistent The persistent object to delete
     * 
     * @throws PersistenceException If there is an error deleting the object
     */
    @Override
    public void delete(Persistent persistent)
    throws PersistenceException {
        // Permission is asserted before the row is removed.
        assertScriptGroupWritePermission((WorkflowPriorityScript) persistent);
        
        super.delete(persistent);
    }

    /**
     *  Returns the names ("project - workflow") of active workflows using this priority script
     *   @param id the priority script id
     *   @return String[] containing the workflow names
     *   @throws PersistenceException If there is an error reading the names
     */
    public String[] getActiveWorkflowNamesForWorkflowPriorityScript(Long id)
    throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_WORKFLOW_NAMES_FOR_WORKFLOW_PRIORITY_SCRIPT));
            // A null id fails on unboxing here and is reported as a PersistenceException.
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each entry reads "project - workflow", e.g. "Alpha - Build".
                resultList.add(rs.getString("PROJECT_NAME") + " - " + rs.getString("WORKFLOW_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring workflow priority script from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // Returns an empty array, never null, when nothing matches.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
}
