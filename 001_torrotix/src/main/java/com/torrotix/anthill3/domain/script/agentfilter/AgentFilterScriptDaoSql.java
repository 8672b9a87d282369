/*
 * Persists agent filter scripts with SQL statements fetched by key, checking write permission
 * against the owning script group rather than the script itself before insert, update and delete.
 * Update uses optimistic versioning: the row must still carry the old version, and the object's
 * version advances only on success. restore maps one row per call by column name, and
 * restoreForName returns the first match. Two lookup methods return the names of active projects
 * and active library workflows that refer to a given script.
 */
package com.torrotix.anthill3.domain.script.agentfilter;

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
 *  Agent Filter Script DAO SQL Class
 */
public class AgentFilterScriptDaoSql extends DaoSql {
    /**
     * Used by update to trace the id and version numbers at debug level.
     */
    private static final Logger log = Logger.getLogger(AgentFilterScriptDaoSql.class.getName());
    
    /**
     * Statement keys for getStatement; they are protected, so subclasses can see them.
     */
    protected final static String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected final static String GET_ACTIVE_PROJECT_NAMES_FOR_AGENT_FILTER_SCRIPT = "GET_ACTIVE_PROJECT_NAMES_FOR_AGENT_FILTER_SCRIPT";
    protected final static String GET_ACTIVE_LIBRARY_WORKFLOW_NAMES_FOR_AGENT_FILTER_SCRIPT = "GET_ACTIVE_LIBRARY_WORKFLOW_NAMES_FOR_AGENT_FILTER_SCRIPT";
    
    public void insert(Persistent target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            AgentFilterScript myTarget = (AgentFilterScript) target;
            // Permission is checked on the script group handle, so write access to the group is
            // needed to add a script to it.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // Parameters are bound by explicit index 1 to 7: id, version, name, description,
            // language, body and script group.
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());
            stmt.setString(5, myTarget.getLanguage());
            stmt.setString(6, myTarget.getBody());
            // The script group is a Handle, not a number, so it is bound through DaoSqlHelper
            // rather than with setLong.
            DaoSqlHelper.setLong(stmt, 7, myTarget.scriptGroupHandle);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // For example, oldVer 5 gives newVer 6, and the statement still matches on 5 at index 8.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            AgentFilterScript myTarget = (AgentFilterScript) target;
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Indexes 1 to 6 are the new column values, and 7 and 8 are the id and old version
            // that pick the row; unlike the script group update, no user id is bound.
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            stmt.setString(4, myTarget.getLanguage());
            stmt.setString(5, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 6, myTarget.scriptGroupHandle);
            
            stmt.setLong(7, id);
            stmt.setLong(8, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // Zero rows means the row is gone or its version has moved on since it was read.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            // The version advances only after the row has been written.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Reads at most one row per call, by column name, and returns null when the result set has no
     * further rows.
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        AgentFilterScript result = null;
        
        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String language = rs.getString("LANGUAGE");
                // CAN_DELETE is stored as an integer: any nonzero value, such as 1, becomes true,
                // and 0 becomes false.
                boolean canDelete = (rs.getInt("CAN_DELETE") != 0);
                // Builds a ScriptGroup handle from the SCRIPT_GROUP_ID column through
                // DaoSqlHelper.
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                String script = rs.getString("SCRIPT");
                
                result = new AgentFilterScript(false);
                result.setId(id);
                result.setVer(ver);
                // Every field but id and version is injected through the class metadata by field
                // name; the body that insert writes from getBody is read back from the SCRIPT
                // column into the script field.
                ClassMetaData cmd = ClassMetaData.get(AgentFilterScript.class);
                FieldMetaData fmd = null;
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                fmd = cmd.getFieldMetaData("language");
                fmd.injectValue(result, language);
                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);
                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name returns null without a query; otherwise only the first row found is
        // restored.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                // The second parameter is the id of the inherited user, as in the script group
                // name lookup.
                stmt.setLong(2, user.getId());
                
                rs = stmt.executeQuery();
                
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }    
    
    public void delete(Persistent target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            AgentFilterScript myTarget = (AgentFilterScript) target;
            // Write access is required on the owning script group, not on the script itself.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            deleteCount = stmt.executeUpdate();
            
            // A delete that removes no rows counts as a failure; this PersistenceException is not
            // caught by the SQLException handler below, so it leaves the method unchanged.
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
    
    /**
     * Select names of active projects that are referencing the Agent Filter Script
     * @param id Long
     * @throws PersistenceException
     * @return String[]
     */
    public String[] getActiveProjectNamesForAgentFilterScript(Long id) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_AGENT_FILTER_SCRIPT));
            // The statement takes the script id twice, at indexes 1 and 2; a null id fails on
            // longValue inside the try and comes out as a PersistenceException.
            stmt.setLong(1, id.longValue());
            stmt.setLong(2, id.longValue());
            
            rs = stmt.executeQuery();
            
            // Collects the NAME column of every row; no matches gives an empty array.
            while (rs.next()) {
                resultList.add(rs.getString("NAME"));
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
    
    /**
     * Select names of active library workflows that are referencing the Agent Filter Script 
     * @param id Long
     * @throws PersistenceException
     * @return String[]
     */
    public String[] getActiveLibraryWorkflowNamesForAgentFilterScript(Long id) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_LIBRARY_WORKFLOW_NAMES_FOR_AGENT_FILTER_SCRIPT));
            // Unlike the project query, this statement binds the script id only once.
            stmt.setLong(1, id.longValue());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                resultList.add(rs.getString("NAME"));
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
