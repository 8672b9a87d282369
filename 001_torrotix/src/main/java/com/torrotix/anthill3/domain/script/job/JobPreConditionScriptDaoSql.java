/*
 * Stores, changes, deletes and loads JobPreConditionScript rows through SQL statements looked up
 * by key with getStatement and run on the connection from getConnection. Insert, update and delete
 * first ask Authority for "write" permission on the script's group handle. Update uses optimistic
 * versioning: the row is written only if its stored version still matches the object's version.
 * Restore builds a script from the first row of a result set, setting its fields through
 * ClassMetaData. restoreForName and the two name-list queries all rely on that same statement
 * lookup.
 */
package com.torrotix.anthill3.domain.script.job;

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

public class JobPreConditionScriptDaoSql 
    extends DaoSql {
    
    private static final Logger log = Logger.getLogger(JobPreConditionScriptDaoSql.class.getName());

    /**
     * Statement keys passed to getStatement. The SQL text they name is held elsewhere, so
     * parameter positions here must match that text.
     */
    protected static final String 
        RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    // Used to find what projects are using a particular library script
    // If any are using it, you cannot delete it.
    protected static final String
        GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT = 
            "GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT";
            
    /**
     * Key for the query that lists the names of library workflow definitions referring to a
     * script, read from the WORKFLOW_DEFINITION_NAME column.
     */
    protected static final String
        GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT = 
            "GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT";
    
    /**
     * Constructor.
     */
    public JobPreConditionScriptDaoSql() {
        super();
    }
    
    @Override
    public void insert(Persistent target) 
        throws PersistenceException {
        
        // Insert writes the version unchanged, while update writes the old version plus one.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        
        try {
            JobPreConditionScript myTarget = (JobPreConditionScript) target;
            
            // Anything thrown from here to executeUpdate is caught by the Exception handler below
            // and rethrown as a PersistenceException. That includes a failed cast or a failed
            // permission check.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            
            // use the broken out statement parameter values
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Bind order is id, version, name, description, language, body, script group. It must
            // match the INSERT statement's placeholders.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());            
            stmt.setString(5, myTarget.getLanguage());
            stmt.setString(6, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 7, myTarget.scriptGroupHandle);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public void update(Persistent target) 
        throws PersistenceException {
        
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking, for example: an object at version 4 writes version 5, and only while
        // the stored row is still at version 4.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id
                + ", oldVer: " + oldVer
                +  ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            JobPreConditionScript myTarget = (JobPreConditionScript) target;
            
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            
            // use the broken out statement parameter values
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            // In UPDATE, parameters 1 to 6 are the new column values and 7 and 8 are the WHERE
            // keys.
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            stmt.setString(4, myTarget.getLanguage());
            stmt.setString(5, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 6, myTarget.scriptGroupHandle);
            
            // set the WHERE clause data
            stmt.setLong(7, id);
            // Matching on the old version makes a write by another session since this object was
            // loaded update zero rows.
            stmt.setLong(8, oldVer);

            // Zero rows means either no row has this id or its version has changed. The object's
            // version is set to the new value only after this check passes, so a failed update
            // leaves it at the old version.
            updateCount = stmt.executeUpdate();
            // checking for a concurrency error
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // update the version value on the persistent after the sql succeeds
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            // Only SQLException is wrapped here, unlike insert, which wraps every exception. The
            // concurrency exception and a failed cast leave this method unwrapped.
            throw new PersistenceException(
                    "Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    @Override
    public Persistent restore(ResultSet rs) 
        throws PersistenceException {
        
        JobPreConditionScript result = null;
        
        try {
            // Only the first row is read and any further rows are ignored. An empty result set
            // returns null.
            if (rs.next()) {
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                // Any nonzero CAN_DELETE value becomes true.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String language = rs.getString("LANGUAGE");
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                String script = rs.getString("SCRIPT");            

                // Id and version go through setters. The other fields are injected by name through
                // class metadata, so each name string must match a field declared on
                // JobPreConditionScript.
                result = new JobPreConditionScript(false);
                result.setId(id);
                result.setVer(ver);
               
                ClassMetaData cmd = ClassMetaData.get(JobPreConditionScript.class);
                FieldMetaData fmd = null;
                
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                
                // injectFieldValue does the field lookup and the injection in one call, the same
                // as the two-step getFieldMetaData/injectValue form used for the other fields.
                cmd.injectFieldValue(result, "language", language);                

                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
        
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);
            }

            return result;
        }
        catch (Exception e) {
            // Errors from reading columns and from metadata injection both surface as this
            // PersistenceException.
            throw new PersistenceException(
                    "Error restoring object from database", e);
        }
    }
    
    
    /**
     * Restore a job pre-condition script from the database using the name
     * 
     * @param name
     * @return the script, or null if none was found
     */
    public Persistent restoreForName(String name)
        throws PersistenceException {
    
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name skips the query entirely and returns null.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                // The statement's second parameter is the id of the inherited user field, so the
                // query takes both the name and that user's id.
                stmt.setLong(2, user.getId());
            
                rs = stmt.executeQuery();
                // restore returns the first matching row or null. The result set and statement are
                // closed in the finally block after restore has read from them.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException(
                        "Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }

    @Override
    public void delete(Persistent target) 
        throws PersistenceException {
        // Delete matches on id only, with no version check, so it succeeds even if the row was
        // changed after this object was loaded.
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            JobPreConditionScript myTarget = (JobPreConditionScript) target;

            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            // use the broken out statement parameter values
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();
            // Zero deleted rows means no row has this id. This is reported as a
            // PersistenceException rather than ignored.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete script!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException(
                    "Error deleting script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * 
     * @param id
     * @return String array of project names
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForJobPreConditionScript(Long id) 
        throws PersistenceException {
        
        // Collects one PROJECT_NAME per row in query order. It returns an empty array, not null,
        // when nothing refers to the script.
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT));
            // A null id throws a NullPointerException here, inside the try, so it reaches the
            // caller wrapped in a PersistenceException.
            stmt.setLong(1, id.longValue());
            
            rs = stmt.executeQuery(); 
            
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // The array is sized to the list, so toArray fills it in place and this array is what is
        // returned.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * 
     * @param id
     * @return String array of library workflow definition names
     * @throws PersistenceException
     */
    public String[] getLibararyWorkflowDefinitionNamesForJobPreConditionScript(Long id) 
        throws PersistenceException {
        
        // Same pattern as the project-name query: one WORKFLOW_DEFINITION_NAME per row, an empty
        // array when there are none, and a null id wrapped as a PersistenceException.
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_FOR_JOB_PRE_CONDITION_SCRIPT));
            stmt.setLong(1, id.longValue());
            
            rs = stmt.executeQuery(); 
            
            while (rs.next()) {
                resultList.add(rs.getString("WORKFLOW_DEFINITION_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Both the result set and the statement are closed whether the loop ends normally or
            // throws.
            close(rs, stmt);
        }

        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
}
