/*
 * Stores, loads and deletes PostProcessScript rows through SQL statements fetched by key from
 * getStatement, and lists the active projects and library jobs that use a given script. insert,
 * update and delete each first assert write permission on the script's group handle, then bind
 * their parameters in the order the keyed statement expects. update uses optimistic locking: it
 * binds the old version beside the id, treats zero changed rows as a concurrent change, and copies
 * the new version back onto the object. restore turns the next row of a result set into a
 * PostProcessScript, and restoreForName runs its query and hands the result set to restore.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * DAO for Persistent objects
 */
public class PostProcessScriptDaoSql extends DaoSql {
    private static final Logger log = Logger.getLogger(PostProcessScriptDaoSql.class.getName());

    
    
    /**-------------------------------------------------------------
     * Constants
     *-------------------------------------------------------------*/
    /** Keys: */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * Keys passed to getStatement, like RESTORE_FOR_NAME, to fetch the SQL for the two usage
     * queries below; each query takes the script id as its only parameter.
     */
    protected static final String GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT = "GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT";
    protected static final String GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT = "GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT";
    
    
 
    
    /*-------------------------------------------------------------
     * insert
     *-------------------------------------------------------------*/
    /**
     * See superclass Javadoc
     */
    public void insert(Persistent target)
        throws PersistenceException {
        
        // Id and version are written as the object holds them; unlike update, insert does not
        // raise the version.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        
        try {
            PostProcessScript myTarget = (PostProcessScript) target;
            
            // The permission check runs before any SQL, and because every Exception is caught
            // below, a refused permission reaches the caller wrapped in a PersistenceException.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());
            stmt.setString(5, myTarget.getLanguage());
            stmt.setString(6, myTarget.getBody());
            // Positions 1 to 7 must match the placeholders of the INSERT statement in this order:
            // id, version, name, description, language, body, script group.
            DaoSqlHelper.setLong(stmt, 7 , myTarget.scriptGroupHandle);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /*-------------------------------------------------------------
     * update
     *-------------------------------------------------------------*/
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // E.g. an object read at version 3 binds 4 as the new version at parameter 1 and 3 as the
        // old version at parameter 8, next to the id at parameter 7.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            PostProcessScript myTarget = (PostProcessScript) target;
            
            // Only SQLException is wrapped by the catch below, so errors of other types from this
            // check or from the update-count test leave the method as thrown.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            stmt.setString(4, myTarget.getLanguage());
            stmt.setString(5, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 6 , myTarget.scriptGroupHandle);
            stmt.setLong(7, id);
            stmt.setLong(8, oldVer);
            
            updateCount = stmt.executeUpdate();
            // Look for an update count of zero,
            // which indicates that the record has been updated since
            // it was restored
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // set the ver so the persistent object is consistent with the database
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    
    /*-------------------------------------------------------------
     * restore
     *-------------------------------------------------------------*/
    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        PostProcessScript result = null;
        
        try {
            // Reads only the next row, and an empty result set gives null; the caller keeps
            // ownership of rs and closes it, as restoreForName does.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String language = rs.getString("LANGUAGE");
                // Any non-zero CAN_DELETE, e.g. 1, maps to true, and 0 maps to false.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                // This is the same group handle that insert, update and delete check for write
                // permission.
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                
                String script = rs.getString("SCRIPT");
            
                // Id and version go through setters, while the remaining values are injected into
                // fields below.
                result = new PostProcessScript(false);
                result.setId(id);
                result.setVer(ver);
                
                // Values are placed into the new object's fields through ClassMetaData rather than
                // its setters, and each string given to getFieldMetaData or injectFieldValue must
                // name a field of PostProcessScript.
                ClassMetaData cmd = ClassMetaData.get(PostProcessScript.class);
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
                
                cmd.injectFieldValue(result,"scriptGroupHandle",scriptGroupHandle);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    /*-------------------------------------------------------------
     * restoreForName
     *-------------------------------------------------------------*/
    /**
     * Restores the object from persistence with the given name. 
     * 
     * @param name The name to restore.
     * @return A Persistent object restored from the storage, or null if the 
     *         object was not found.
     * @throws PersistenceException
     */
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name skips the query and returns null, the same result as a name with no matching
        // row.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                // The second parameter is the id of the inherited user, so the same name can match
                // different rows for different users.
                stmt.setLong(2, user.getId());
                
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                // Both the result set and the statement are closed here, after restore has read
                // the row.
                close(rs, stmt);
            }
        }
        
        return result;
    }
    
    /*-------------------------------------------------------------
     * delete
     *-------------------------------------------------------------*/
    /**
     * See superclass Javadoc
     */
    public void delete(Persistent target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            PostProcessScript myTarget = (PostProcessScript) target;
            
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            // Deletes by id alone, with no version parameter.
            deleteCount = stmt.executeUpdate();
            
            // Zero deleted rows, e.g. for an id that was already removed, raise a
            // PersistenceException rather than returning quietly.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete script!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    
  
    /*-------------------------------------------------------------
     * getActiveProjectNamesForPostProcessScript
     *-------------------------------------------------------------*/    
    /**
     * Retrieves the names of all of the active Projects which are currently using this
     * Post Process script.
     * 
     * @param script the id of the script.
     * 
     * @return An array of all the active Project names which are using this Script
     * @throws PersistenceException If any error occurs accessing the database.
     */
    public String[] getActiveProjectNamesForPostProcessScript(Long script) throws PersistenceException {
        // Collects the PROJECT_NAME column of each returned row and copies it into a String[] at
        // the end, so no rows give an empty array and never null.
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_POST_PROCESS_SCRIPT));
            // setLong unboxes the Long, so a null id throws NullPointerException, which the catch
            // below wraps in a PersistenceException.
            stmt.setLong(1, script);
            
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
        // The array is sized from the list, so toArray fills this array in place.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /*-------------------------------------------------------------
     * getActiveLibraryJobNamesForPostProcessScript
     *-------------------------------------------------------------*/    
    /**
     * Retrieves the names of all of the active Library Jobs which are currently using this
     * Post Process script.
     * 
     * @param script the id of the script.
     * 
     * @return An array of all the active Library Job names which are using this Script
     * @throws PersistenceException If any error occurs accessing the database.
     */
    public String[] getActiveLibraryJobNamesForPostProcessScript(Long script) throws PersistenceException {
        // Same steps as getActiveProjectNamesForPostProcessScript, but reads the LIBRARY_JOB_NAME
        // column; a null id is wrapped the same way.
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_POST_PROCESS_SCRIPT));
            stmt.setLong(1, script);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("LIBRARY_JOB_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }
 
}
