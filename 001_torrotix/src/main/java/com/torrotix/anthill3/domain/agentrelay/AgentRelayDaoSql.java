/*
 * Stores and loads agent relay records through SQL text looked up by key, mapping each
 * AgentRelay's id, version, name, relay id, description, host and active flag to columns. Writes
 * and most reads first call SystemFunction.assertPermission with SERVER_ADMIN; restore(ResultSet)
 * and restoreForAgentRelayId do not make that call. Every query method turns rows into objects
 * through restore(ResultSet), which consumes one row per call and returns null once the cursor is
 * exhausted, so the list methods loop until null. Updates use a version number: the object's
 * version is raised only after the UPDATE reports a changed row.
 */
package com.torrotix.anthill3.domain.agentrelay;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.SystemFunction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AgentRelayDaoSql
    extends DaoSql {
    //**************************************************************************
    // Constants
    //**************************************************************************
    protected static final String RESTORE_FOR_AGENT_RELAY_ID = "RESTORE_FOR_AGENT_RELAY_ID";
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";
    
    //**************************************************************************
    // Persistent Methods
    //**************************************************************************
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Persistent target) 
        throws PersistenceException {

        // The null check comes before the permission check, so a null target fails with
        // IllegalArgumentException whatever the caller's rights.
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        
        // A target that is not an AgentRelay throws ClassCastException here, outside the try, so
        // it is not wrapped in PersistenceException.
        AgentRelay myTarget = (AgentRelay) target;

        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            try {
                // Placeholder order must match the INSERT text: id, version, name, relay id,
                // description, host, active; the seventh and last bind uses col without ++ because
                // nothing follows it.
                int col = 1;
                stmt.setLong(col++, id);
                stmt.setLong(col++, ver);
                stmt.setString(col++, myTarget.getName());
                stmt.setString(col++, myTarget.getAgentRelayId());
                stmt.setString(col++, myTarget.getDescription());
                stmt.setString(col++, myTarget.getHost());
                // Active is stored as 1 or 0; restore treats any nonzero value as true.
                stmt.setInt(col,      myTarget.isActive() ? 1 : 0);
                
                stmt.executeUpdate();
            }
            finally {
                // Closing in the inner finally releases the statement even when executeUpdate
                // throws; an SQLException from close is wrapped by the outer catch like any other.
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error storing AgentRelay in database!: " + e.toString(), e);
        }
    }

    /**
     * Updates this object instance in the database.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Persistent target)
        throws PersistenceException {

        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        AgentRelay server = (AgentRelay) target;
        long id = target.getId();
        long oldVer = target.getVer();
        // The new version is the old one plus one, for example 4 becomes 5; 5 is written in the
        // SET part while 4 is bound again further down.
        long newVer = oldVer + 1;
        PreparedStatement pstmt = null;
        int updateCount = 0;
        
        try {
            pstmt = getConnection().prepareStatement(getStatement(UPDATE));
            try {                
                // Nine placeholders: the six SET values first, then id, the old version and the
                // current user's id, in that order, so the UPDATE text must list them the same
                // way.
                int col = 1;
                pstmt.setLong(col++, newVer);
                pstmt.setString(col++, server.getName());
                pstmt.setString(col++, server.getAgentRelayId());
                pstmt.setString(col++, server.getDescription());
                pstmt.setString(col++, server.getHost());
                pstmt.setInt(col++, (server.isActive() ? 1 : 0));
                pstmt.setLong(col++, id);
                pstmt.setLong(col++, oldVer);
                // The user id comes from the user field, which is not declared in this class; the
                // last bind uses col without ++.
                pstmt.setLong(col, user.getId());
                updateCount = pstmt.executeUpdate();
                
                // When no row changed, ConcurrentModificationException is thrown and the version
                // assignment below is skipped, so the object keeps its old version.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }

                // Raising the version only after a successful update keeps the object in step with
                // the row for the next update.
                target.setVer(newVer);
            }
            finally {
                pstmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error updating AgentRelay in database.  Please check your permissions: " 
                                         + e.toString(), e);
            throw ex;
        }
    }

    /**
     * Deletes this object instance from the database.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Persistent target)
        throws PersistenceException {

        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        // Delete checks for a null id here because the id is unboxed with longValue below.
        if (target.getId() == null) {
            throw new IllegalArgumentException("The parameter target must have a non-null id value.");
        }
        
        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);

        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                    getStatement(DELETE));
            try {
                int col = 1;
                stmt.setLong(col++, target.getId().longValue());
                // The current user's id is the second parameter, after the record id.
                stmt.setLong(col, user.getId());
                int deleteCount = stmt.executeUpdate();
                // A zero count is reported as a plain PersistenceException, not the
                // ConcurrentModificationException that update uses.
                if (deleteCount == 0) {
                    throw new PersistenceException(
                    		"Could not delete record.  Please check your permissions.");
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = 
                new PersistenceException("Error deleting AgentRelay in database: " 
            		+ e.toString(), e);
            throw ex;
        }
    }

    /**
     * Restores an object instance from the next row of a result set.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Persistent restore(ResultSet rs) 
        throws PersistenceException {
         
        AgentRelay result = null;
        
        try {
            // Each call advances the cursor by one row; the caller owns the ResultSet and closes
            // it, and gets null once no row is left.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                
                // Fields are assigned directly rather than through setters; the version is set
                // right after the id, both read from ID and VERSION.
                result = new AgentRelay(false);
                result.setId(id);
                result.setVer(ver);
                result.name = rs.getString("NAME");
                result.agentRelayId = rs.getString("AGENT_RELAY_ID");
                result.host = rs.getString("HOST");
                result.description = rs.getString("DESCRIPTION");
                // Any nonzero ACTIVE value reads as true, matching the 1 or 0 written by insert
                // and update.
                result.active = rs.getInt("ACTIVE") != 0;
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(
            		"Error restoring AgentRelay from database", e);
        }
        
        return result;
    }
    
    /**
     * Retrieves an object instance from database.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    public Persistent restore(Long id) 
        throws PersistenceException {

        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        Persistent result = null;

        // A null id returns null without a query, but only after the permission check above has
        // passed.
        if (id == null) {
            return result;
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                    getStatement(RESTORE));
            try {
                stmt.setLong(1, id.longValue());
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first matching row is read; null comes back when the query finds
                    // none.
                    result = restore(rs);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
            		"Error restoring AgentRelay from database.: " + e.toString(), e);
        }
        
        return result;
    }

    /**
     * Restore all of the objects of this type in the database.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    public Persistent[] restoreAll() 
        throws PersistenceException {

        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        // The permission check runs before the inherited restoreAll does the actual loading.
        return super.restoreAll();
    }

    /**
     * Restores all active agent relays available to the current user.
     * 
     * @return The active agent relays.
     * @throws PersistenceException
     */
    public AgentRelay[] restoreAllActive() 
        throws PersistenceException {
        
        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        List resultList = new ArrayList();

        try {
            String query = getStatement(RESTORE_ALL_ACTIVE);
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                // The current user's id is the only parameter of the active-relay query.
                stmt.setLong(1, user.getId());
                ResultSet rs = stmt.executeQuery();
                try {
                    AgentRelay target;
                    // Rows are drained one at a time until restore(ResultSet) returns null.
                    while ((target = (AgentRelay) restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (Exception e) {
            PersistenceException ex = 
                new PersistenceException("Error restoring all AgentRelay from database: " 
                        + e.toString(), e);
            throw ex;
        }
        
        // The array is sized to the list, so no matching rows yields an empty array rather than
        // null.
        return (AgentRelay[]) resultList.toArray(new AgentRelay[resultList.size()]);
    }
    
    /**
     * Restores all inactive agent relays available to the current user.
     * 
     * @return The inactive agent relays.
     * @throws PersistenceException
     */
    public AgentRelay[] restoreAllInactive() 
        throws PersistenceException {
        
        // make sure they have permission to perform this act
        SystemFunction.assertPermission(SystemFunction.SERVER_ADMIN);
        
        // Same flow as restoreAllActive, differing only in the RESTORE_ALL_INACTIVE statement key.
        List resultList = new ArrayList();

        try {
            String query = getStatement(RESTORE_ALL_INACTIVE);
            PreparedStatement stmt = getConnection().prepareStatement(query);
            try {
                stmt.setLong(1, user.getId());
                ResultSet rs = stmt.executeQuery();
                try {
                    AgentRelay target;
                    while ((target = (AgentRelay) restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
                
            }
            finally {
                stmt.close();
            }
        }
        catch (Exception e) {
            PersistenceException ex = 
                new PersistenceException("Error restoring all AgentRelay from database: " 
                        + e.toString(), e);
            throw ex;
        }
        
        return (AgentRelay[]) resultList.toArray(new AgentRelay[resultList.size()]);
    }
        
    /**
     * Retrieves the agent relay with the given agent relay id from database.
     */
    public Persistent restoreForAgentRelayId(String agentRelayId) 
        throws PersistenceException {

        Persistent result = null;

        // A null relay id returns null without touching the database; this method makes no
        // SERVER_ADMIN check at all.
        if (agentRelayId == null) {
            return result;
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_FOR_AGENT_RELAY_ID));
            try {
                stmt.setString(1, agentRelayId);
                ResultSet rs = stmt.executeQuery();
                try {
                    // Only the first row for this relay id is read; null when there is none.
                    result = restore(rs);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring AgentRelay from database: " + e.toString(), e);
            throw ex;
        }
        
        return result;
    }
}
