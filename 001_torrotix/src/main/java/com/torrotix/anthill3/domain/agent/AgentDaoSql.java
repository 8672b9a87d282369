/*
 * Maps Agent objects to SQL rows and back, using named statements looked up with getStatement, and
 * keeps one AgentCache shared by every instance, built lazily from restoreAll. insert, update and
 * delete first write to the database through their NoCache counterparts and then change the cache.
 * restoreByEndpointId and restoreForEndpoint read from that cache, while the other queries read
 * straight from the database. Every row read goes through restore, which consumes one row per
 * call, so list queries loop until it returns null. Agent properties live in a separate table and
 * are written after the agent row as the inserted, updated and deleted change sets of a
 * PersistentHashMap.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.jms.JmsServiceEndpoint;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class AgentDaoSql extends DaoSql<Agent> {

    private static final Logger log = Logger.getLogger(AgentDaoSql.class.getName());
    /**
     * Keys passed to getStatement; the constant's value is the lookup key, not its field name, so
     * RESTORE_AGENT_PROPERTIES looks up RESTORE_ALL_AGENT_PROPERTIES_FOR_AGENT.
     */
    private static final String RESTORE_FOR_ENDPOINT = "RESTORE_FOR_ENDPOINT";
    private static final String RESTORE_FOR_PROPERTY = "RESTORE_FOR_PROPERTY";
    private static final String RESTORE_ALL_NOT_IGNORED = "RESTORE_ALL_NOT_IGNORED";
    private static final String RESTORE_ALL_CONFIGURED = "RESTORE_ALL_CONFIGURED";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE = "RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE";
    private static final String RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE = "RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE";
    private static final String GET_PROJECT_NAMES_FOR_AGENT = "GET_PROJECT_NAMES_FOR_AGENT";
    private static final String GET_PROJECT_AND_WORKFLOW_NAMES_FOR_AGENT = "GET_PROJECT_AND_WORKFLOW_NAMES_FOR_AGENT";
    private static final String GET_LIBRARY_WORKFLOW_NAMES_FOR_AGENT = "GET_LIBRARY_WORKFLOW_NAMES_FOR_AGENT";
    private static final String RESTORE_AGENT_PROPERTIES = "RESTORE_ALL_AGENT_PROPERTIES_FOR_AGENT";
    private static final String INSERT_AGENT_PROPERTY = "INSERT_AGENT_PROPERTY";
    private static final String UPDATE_AGENT_PROPERTY = "UPDATE_AGENT_PROPERTY";
    private static final String DELETE_AGENT_PROPERTY = "DELETE_AGENT_PROPERTY";
    /**
     * Property names are passed through StringUtil.trimToLength with this limit on insert, update
     * and delete alike, so the key used in a WHERE clause matches the name that was stored.
     */
    private static final int MAX_PROP_NAME_LENGTH = 256;
    
    /**
     * Shared by every AgentDaoSql instance; volatile so the double-checked locking in getCache
     * hands other threads a fully built cache.
     */
    private static volatile AgentCache cache;
    
    /**
     * Builds the cache on first use from dao.restoreAll(), which binds the calling DAO's user id,
     * so that first caller decides which rows are loaded. The null check is repeated inside the
     * lock so that concurrent first calls build it only once. If restoreAll throws, cache stays
     * null and the next call tries again.
     */
    private static AgentCache getCache(AgentDaoSql dao) throws PersistenceException {
        if (cache == null) {
            synchronized (AgentDaoSql.class) {
                if (cache == null) {
                    cache = new AgentCache(dao.restoreAll());
                }
            }
        }
        return cache;
    }
    
    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected AgentDaoSql() {
    }
    
    @Override
    public void insert(Agent target) throws PersistenceException {
        // The row is written before the cache sees the agent, so a failed insert leaves the cache
        // unchanged.
        insertNoCache(target);
        // If this is the first cache access, getCache loads all rows, and those already include
        // the one just inserted.
        getCache(this).add(target);
    }
    
    /**
     * @param target the target to insert
     * @throws PersistenceException if the insert fails
     */
    public void insertNoCache(Agent target) throws PersistenceException {
        // Id and version are stored exactly as the target holds them; unlike updateNoCache, no
        // permission check runs and the version is not raised.
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;
        int col = 0;
        try {
            Agent agent = target;
            
            // Port stays 0 for any endpoint that is not a DvlfServiceEndpoint, including a null
            // endpoint; restore reads a stored port of 0 back as a JmsServiceEndpoint.
            int port = 0;
            
            ServiceEndpoint endpoint = agent.getEndpoint();
            if (endpoint instanceof DvlfServiceEndpoint) {
                DvlfServiceEndpoint dvlfEndpoint = (DvlfServiceEndpoint) endpoint;
                port = dvlfEndpoint.getPort();
            }
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Bind order must match the INSERT placeholders: id, ver, hostname, port, endpoint id,
            // name, description, throughput, max jobs, ignored, configured, preferred server, last
            // startup, last online. restore reads the columns in the same order.
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, agent.getHostname());
            col++; stmt.setInt(col, port);
            col++; stmt.setString(col, agent.getEndpointId());
            col++; stmt.setString(col, agent.getName());
            col++; stmt.setString(col, agent.getDescription());
            col++; stmt.setInt(col, agent.getThroughputMetric());
            col++; stmt.setInt(col, agent.getMaxJobs());
            // Booleans are stored as 1 or 0; restore reads any non-zero value as true.
            col++; stmt.setInt(col, agent.isIgnored() ? 1 : 0);
            col++; stmt.setInt(col, agent.isConfigured() ? 1 : 0);
            col++; DaoSqlHelper.setLong(stmt, col, agent.getPreferredServerHandle());
            col++; DaoSqlHelper.setTimestamp(stmt, col, agent.getLastStartupTime());
            col++; DaoSqlHelper.setLong(stmt, col, agent.getLastOnlineTime());
            
            stmt.executeUpdate();
            
            
            // Properties are written only after the agent row exists; a null map skips property
            // storage entirely.
            PersistentHashMap propMap = target.getPropertyMap();
            
            if (propMap != null) {
                storeAllPropertiesForAgent(agent.getId(), propMap);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            // Runs whether the row insert or the property writes succeeded or failed.
            super.close(stmt);
        }
    }
    
    /**
     * @param target the object data that needs to be updated
     * @throws PersistenceException if the update fails
     */
    @Override
    public void update(Agent target) throws PersistenceException {
        // If updateNoCache throws, including on a version clash, the cache step is skipped and the
        // cache keeps its previous entry.
        updateNoCache(target);
        getCache(this).add(target);
    }
    
    /**
     * @param target the object data that needs to be updated
     * @throws PersistenceException if the update fails
     */
    public void updateNoCache(Agent target) throws PersistenceException {
        // The permission is asserted before any SQL runs; what happens on refusal is decided
        // inside Authority.
        checkWritePermission(target);
        final long id = target.getId();
        final long oldVer = target.getVer();
        final String uniqueId = "id: " + id + ", oldVer: " + oldVer;
        
        log.debug(uniqueId);
        
        // Optimistic locking: the row is matched on id and oldVer and set to newVer. Example: an
        // agent read at version 4 is written as version 5; a second writer still holding version 4
        // then matches no row.
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 0;
        try {
            Agent agent = target;
            
            int port = 0;
            
            ServiceEndpoint endpoint = agent.getEndpoint();
            if (endpoint instanceof DvlfServiceEndpoint) {
                DvlfServiceEndpoint dvlfEndpoint = (DvlfServiceEndpoint) endpoint;
                port = dvlfEndpoint.getPort();
            }
            
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // Bind order: the new column values first, starting with newVer and without the id,
            // then the WHERE keys id, oldVer and the current user's id.
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, agent.getHostname());
            col++; stmt.setInt(col, port);
            col++; stmt.setString(col, agent.getEndpointId());
            col++; stmt.setString(col, agent.getName());
            col++; stmt.setString(col, agent.getDescription());
            col++; stmt.setInt(col, agent.getThroughputMetric());
            col++; stmt.setInt(col, agent.getMaxJobs());
            col++; stmt.setInt(col, agent.isIgnored() ? 1 : 0);
            col++; stmt.setInt(col, agent.isConfigured() ? 1 : 0);
            col++; DaoSqlHelper.setLong(stmt, col, agent.getPreferredServerHandle());
            col++; DaoSqlHelper.setTimestamp(stmt, col, agent.getLastStartupTime());
            col++; DaoSqlHelper.setLong(stmt, col, agent.getLastOnlineTime());
            
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            col++; stmt.setLong(col, user.getId());
            
            updateCount = stmt.executeUpdate();

            // A zero count means no row matched this id, oldVer and user id, and is reported as a
            // concurrent change; the target's version is left as it was.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is raised only after the row update succeeded but before
            // properties are stored, so if property storage then fails, the agent already carries
            // newVer.
            target.setVer(newVer);
            
            
            PersistentHashMap propMap = target.getPropertyMap();
            
            if (propMap != null) {
                storeAllPropertiesForAgent(id, propMap);
            }
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            super.close(stmt);
        }
    }
    
    /**
     * Removes the specified agent.
     * @param target the agent to remove
     * @throws PersistenceException if the delete fails
     */
    @Override
    public void delete(Agent target) throws PersistenceException {
        // The agent leaves the cache only after the database delete succeeds. If deleteNoCache
        // throws, the row remains and the cache still holds it.
        deleteNoCache(target);
        getCache(this).remove(target);
    }
    
    /**
     * @param target the agent to remove
     * @throws PersistenceException if the delete fails
     */
    public void deleteNoCache(Agent target) throws PersistenceException {
        // Same write check as updates; the row is then deleted by id together with the current
        // user's id.
        checkWritePermission(target);
        
        long id = target.getId();

        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            String sql = getStatement("DELETE");
            stmt = getConnection().prepareStatement(sql);

            stmt.setLong(1, id);
            stmt.setLong(2, user.getId());
            
            deleteCount = stmt.executeUpdate();
            
            // A zero count, whether the row is gone or not matched for this user, becomes a
            // PersistenceException, so delete never reaches the cache removal in that case.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete Agent!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting agent in database",
                    sqle);
        }
        finally {
            super.close(stmt);
        }
    }
    
    /**
     * @param rs the ResultSet to use to populate the data object
     * @return the data object or null if none can be restored
     * @throws PersistenceException if the restore fails
     */
    @Override
    public Agent restore(ResultSet rs) throws PersistenceException {
        // Reads at most one row: each call advances rs once and returns null when no rows are
        // left. The list methods rely on this by calling it until it returns null.
        Agent result = null;
        try {
            if (rs.next()) {
                // Column order must mirror the SELECT and matches the INSERT binding: id, ver,
                // hostname, port, endpoint id, name, description, throughput, max jobs, ignored,
                // configured, preferred server, last startup, last online.
                int col = 0;
                
                col++; Long id = rs.getLong(col);
                col++; long ver = rs.getLong(col);
                col++; String hostname = rs.getString(col);
                col++; int port = rs.getInt(col);
                col++; String endpointId = rs.getString(col);
                col++; String name = rs.getString(col);
                col++; String description = rs.getString(col);
                col++; int throughput = rs.getInt(col);
                col++; int maxJobs = rs.getInt(col);
                
                // Any non-zero integer counts as true, not only the 1 that the writers store.
                col++; Boolean isIgnored = rs.getInt(col) != 0;
                col++; Boolean isConfigured = rs.getInt(col) != 0;
                col++; Handle preferredServerHandle = DaoSqlHelper.readHandle(rs,
                        DistributedServer.class, col);
                col++; Date lastStartupTime = DaoSqlHelper.readDate(rs, col);
                col++; Long lastOnlineTime = DaoSqlHelper.readLong(rs, col);
                
                result = new Agent(false);
                result.setId(id);
                result.setVer(ver);
                
                ServiceEndpoint endpoint;
                // A port of 0 is what insertNoCache stores for endpoints that are not Dvlf
                // endpoints, so it becomes a JmsServiceEndpoint keyed by the endpoint id alone.
                // Any other port builds a tcp DvlfServiceEndpoint; for example host h, port 7000
                // and id e give a tcp endpoint at h:7000 with id e.
                if (port == 0) {
                    endpoint = new JmsServiceEndpoint(endpointId);
                }
                else {
                    endpoint = new DvlfServiceEndpoint("tcp", hostname, port, endpointId);
                }
                
                result.endpoint = endpoint;
                result.name = name;
                result.description = description;
                result.hostname = hostname;
                result.throughputMetric = throughput;
                result.maxJobs = maxJobs;
                result.isIgnored = isIgnored;
                
                result.isConfigured = isConfigured;
                // Both fields start from the same stored flag.
                result.originallyConfigured = isConfigured;
                result.preferredServerHandle = preferredServerHandle;
                // Read as a timestamp but kept on the agent as epoch milliseconds through
                // Date.getTime; a null column stays null.
                result.lastStartupTime = (lastStartupTime == null) ? null : lastStartupTime.getTime();
                result.lastOnlineTime = lastOnlineTime;
            }
                     
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database",
                                           e);
        }

        return result;
    }
    
    
    /**
     * Restores a remote agent by its name.
     * @param name the agent name to restore
     * @return the agent or null if not found
     * @throws PersistenceException if there was a error restoring the object.
     */
    public Agent restoreForName(String name) throws PersistenceException {
        Agent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name skips the query and returns null.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));

                stmt.setString(1, name);
                // The name lookup is also scoped by the current user's id.
                stmt.setLong(2, user.getId());

                rs = stmt.executeQuery();
                
                // Only the first matching row is read; any further rows with the same name are
                // ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database",e);
            }
            finally {
                super.close(rs, stmt);
            }
        }

        return result;
    }
    
    
    /**
     * Restores the object for a specified endpoint.
     * @param endpoint the endpoint to search for
     * @return the agent or null if not found
     * @throws PersistenceException if there was a error restoring the object.
     */
    public Agent restoreForEndpoint(ServiceEndpoint endpoint) throws PersistenceException {
        // Goes through the cache; a null endpoint throws NullPointerException here, before any
        // lookup.
        return restoreByEndpointId(endpoint.getEndpointId());
    }
    
    
    
    
    
    
    /**
     * Reads from the shared cache and loads it on first use. Agents written only through
     * insertNoCache or updateNoCache are not added to it, so they are missing here unless the
     * cache was loaded after they were written.
     */
    public Agent restoreByEndpointId(String endpointId) throws PersistenceException {
    	return getCache(this).getByEndpointId(endpointId);
    }
    /**
     * Restores the agent matching the specified endpoint ID.
     * @param endpointId the endpoint ID to search for
     * @return the agent or null if not found
     * @throws PersistenceException if there was a error restoring the object.
     */
    public Agent restoreByEndpointIdNoCache(String endpointId) throws PersistenceException {
        Agent result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null id skips the query and returns null; unlike the user-scoped queries, no user id
        // is bound here.
        if (endpointId != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_ENDPOINT));

                stmt.setString(1, endpointId);

                rs = stmt.executeQuery();
                
                // First matching row only.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database",e);
            }
            finally {
                super.close(rs, stmt);
            }
        }

        return result;
    }
    
    
    /**
     * Restores all agents matching the specified property name / value.
     * @param name the name of the property to match against
     * @param value the value of the property to match against
     * @return an array of agents or an empty array
     * @throws PersistenceException if the restore fails
     */
    public Agent [] restoreByProperty(String name, String value) throws PersistenceException {
        List list = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Both name and value must be non-null; otherwise an empty array is returned without
        // querying.
        if ((name != null) && (value != null)) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_PROPERTY));

                stmt.setString(1, name);
                stmt.setString(2, value);

                rs = stmt.executeQuery();
                
                Agent agent;
                // restore returns one agent per call and null once the rows run out, which ends
                // the loop.
                while ((agent = restore(rs)) != null) {
                    list.add(agent);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database",e);
            }
            finally {
                super.close(rs, stmt);
            }
        }

        return (Agent[]) list.toArray(new Agent[list.size()]);
    }
    
    /**
     * @return an array of all agents or an empty array
     * @throws PersistenceException if the restore fails
     */
    @Override 
    public Agent [] restoreAll() throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            
            // The user id is the only parameter; this result is also what seeds the shared cache
            // in getCache.
            stmt.setLong(1, user.getId());

            rs = stmt.executeQuery();

            
            Agent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            super.close(rs, stmt);
        }
        
        return (Agent[]) resultList.toArray(new Agent[resultList.size()]);
    }

    /**
     * Restore only agents that are configured.
     * @return all configured agents
     * @throws PersistenceException if the restore fails
     */
    public Agent [] restoreAllConfigured() throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_CONFIGURED));
            
            stmt.setLong(1, user.getId());

            rs = stmt.executeQuery();

            
            Agent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            super.close(rs, stmt);
        }
        
        // Copies into an array of exact size, so an empty result gives a zero-length array, never
        // null.
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * @return the set of all agent objects not ignored; an empty array
     *         if none found
     * @throws PersistenceException if the restore fails
     */
    public Agent [] restoreAllNotIgnored() throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_NOT_IGNORED));

            stmt.setLong(1, user.getId());
            
            rs = stmt.executeQuery();
            
            Agent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            super.close(rs, stmt);
        }
        
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    /**
     * @return an array of all remote agent configs for the specified query.
     * @throws PersistenceException if the restore fails
     */
    public Agent [] restoreAllWhereNameHostDescLike(String query) throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The same lower-cased LIKE pattern is bound to all three placeholders for name, host and
        // description, followed by the user id.
        String fixedQuery = getLowerCaseSqlLikePatternForUserPattern(query);
        
        try {
            int i = 1;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_WHERE_NAME_HOST_DESC_LIKE));
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            stmt.setLong(i++, user.getId());
            
            rs = stmt.executeQuery();
            
            Agent target = null;
            
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            super.close(rs, stmt);
        }
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    


    /**
     * @return an array of all remote agent configs available
     *         for the specified query.
     * @throws PersistenceException if the restore fails
     */
    public Agent [] restoreAllAvailableWhereNameHostDescLike(String query)
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // The query is lower-cased here before the pattern is built, so a null query throws
        // NullPointerException before any SQL runs. No user id is bound, unlike
        // restoreAllWhereNameHostDescLike.
        String fixedQuery = getSqlLikePatternForUserPattern(query.toLowerCase());
        
        try {
            int i = 1;
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_AVAILABLE_WHERE_NAME_HOST_DESC_LIKE));
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            stmt.setString(i++, fixedQuery);
            
            rs = stmt.executeQuery();
            
            Agent target = null;
            
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Object", e);
        }
        finally {
            super.close(rs, stmt);
        }
        Agent[] result = new Agent[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * @param agentHandle the agent handle
     * @return the names of all the projects associated with the agent
     * @throws PersistenceException if the restore fails
     */
    public String [] getProjectNamesForAgent(Handle agentHandle) throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Queries only when both the handle and its id are present; otherwise an empty array is
        // returned.
        if ((agentHandle != null) && (agentHandle.getId() != null)) {
            try {
                stmt = getConnection().prepareStatement(getStatement(GET_PROJECT_NAMES_FOR_AGENT));
                
                stmt.setLong(1, agentHandle.getId());
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    // Read by column label, so the statement must return a column named
                    // PROJECT_NAME.
                    resultList.add(rs.getString("PROJECT_NAME"));
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database",e);
            }
            finally {
                super.close(rs, stmt);
            }
            
            return (String[]) resultList.toArray(new String[resultList.size()]);
        }
        
        return new String[0];
    }
    
    /**
     * @param agentHandle the agent handle
     * @return the names of all the project/workflow pairs and library workflows associated with the agent
     * @throws PersistenceException if the restore fails
     */
    public String [] getWorkflowNamesForAgent(Handle agentHandle) throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        if ((agentHandle != null) && (agentHandle.getId() != null)) {
            try {
                stmt = getConnection().prepareStatement(
                        getStatement(GET_PROJECT_AND_WORKFLOW_NAMES_FOR_AGENT));
                
                stmt.setLong(1, agentHandle.getId());
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    String projectName = rs.getString("PROJECT_NAME");
                    String workflowName = rs.getString("WORKFLOW_NAME");
                    // Project workflows are joined as project and workflow around " - ", for
                    // example "Build - Nightly"; library workflows added after this carry only the
                    // workflow name.
                    resultList.add(projectName + " - " + workflowName);
                }
                
                // Closes the first result set and statement before the variables are reused; the
                // finally block only sees the second pair.
                close(rs, stmt);
                
                stmt = getConnection().prepareStatement(
                        getStatement(GET_LIBRARY_WORKFLOW_NAMES_FOR_AGENT));
                
                stmt.setLong(1, agentHandle.getId());
                
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    String workflowName = rs.getString("WORKFLOW_NAME");
                    resultList.add(workflowName);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database",e);
            }
            finally {
                super.close(rs, stmt);
            }
            
            return (String[]) resultList.toArray(new String[resultList.size()]);
        }
        
        return new String[0];
    }
    
    
    /**
     * Reads columns by position: 2 is the name, 3 the short value, 4 the long value as a CLOB, 5
     * the secure flag and 6 the server override flag. Column 1 is not read.
     */
    public PersistentMap<String, AgentPropertyValue> restoreAllPropertiesForAgent(Agent agent) throws PersistenceException {
        PersistentMap result = new PersistentHashMap();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_AGENT_PROPERTIES));

            stmt.setLong(1, agent.getId());

            rs = stmt.executeQuery();

            String name = null;
            String value = null;
            boolean secure = false;
            boolean serverOverride = false;
            
            while (rs.next()) {
                name = rs.getString(2);
                value = rs.getString(3);
                
                // When column 3 is null, the value is taken from the CLOB in column 4 instead.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, 4);
                }
                
                // Only exactly 1 counts as true here, unlike restore, which treats any non-zero
                // value as true.
                secure = rs.getInt(5) == 1;
                serverOverride = rs.getInt(6) == 1;
                
                result.put(name, new AgentPropertyValue(value, true, secure, serverOverride));
            }
            
            // Callers receive a new PersistentHashMap built from the loaded entries, not the map
            // the puts went into.
            result = new PersistentHashMap(result);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring agent properties", e);
        }
        finally {
            super.close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Applies the map's pending changes in three passes, inserts, then updates, then deletes. Each
     * pass reuses one prepared statement for all its entries. fixate is called only after all
     * three passes succeed; any failure is wrapped and fixate is not reached.
     */
    private void storeAllPropertiesForAgent(long agentId, PersistentHashMap<String, AgentPropertyValue> propMap) throws PersistenceException {
        MapEntry[] newEntries = propMap.getInsertedArray();
        MapEntry[] updatedEntries = propMap.getUpdatedArray();
        MapEntry[] deletedEntries = propMap.getDeletedArray();
        
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_AGENT_PROPERTY));
            
            for (MapEntry entry : newEntries) {
                AgentPropertyValue propertyValue = (AgentPropertyValue)entry.getValue();
                
                int col = 0;
                col++; stmt.setLong(col, agentId);
                col++; stmt.setString(col, StringUtil.trimToLength((String)entry.getKey(), MAX_PROP_NAME_LENGTH));
                // setShortAndLongValues returns the column index it ended on, and col is
                // reassigned to it so the next col++ moves past every column it filled. For
                // example, if it is given 3 and fills columns 3 and 4, it returns 4 and the secure
                // flag goes to 5.
                col++; col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue());
                col++; stmt.setInt(col, propertyValue.isSecure() ? 1 : 0);
                col++; stmt.setInt(col, propertyValue.isServerOverride() ? 1 : 0);
                
                stmt.executeUpdate();
            }
            
            // stmt is reassigned next, so the insert statement must be closed here; the finally
            // block closes only the last statement.
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(UPDATE_AGENT_PROPERTY));
            
            for (MapEntry entry : updatedEntries) {
                AgentPropertyValue propertyValue = (AgentPropertyValue)entry.getValue();
                
                int col = 0;
                // The update binds the values first and the WHERE keys, agent id and trimmed name,
                // last, which is the reverse of the insert order.
                col++; col = DaoSqlHelper.setShortAndLongValues(stmt, col, propertyValue.getStoredValue());
                col++; stmt.setInt(col, propertyValue.isSecure() ? 1 : 0);
                col++; stmt.setInt(col, propertyValue.isServerOverride() ? 1 : 0);
                col++; stmt.setLong(col, agentId);
                col++; stmt.setString(col, StringUtil.trimToLength((String)entry.getKey(), MAX_PROP_NAME_LENGTH));
                
                stmt.executeUpdate();
            }
            
            // Same reason as above: the update statement is closed before stmt is reassigned to
            // the delete.
            close(stmt);
            stmt = getConnection().prepareStatement(getStatement(DELETE_AGENT_PROPERTY));
            
            // Deleted entries need only the key; their values are not read.
            for (MapEntry entry : deletedEntries) {
                int col = 0;
                col++; stmt.setLong(col, agentId);
                col++; stmt.setString(col, StringUtil.trimToLength((String)entry.getKey(), MAX_PROP_NAME_LENGTH));
                
                stmt.executeUpdate();
            }
            
            propMap.fixate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing agent property in database " +
                    "for agent.id='" + agentId + "'.", e);
        }
        catch (IOException e) {
            throw new PersistenceException("Error storing agent property in database " +
                    "for agent.id='" + agentId + "'.", e);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error storing agent property in database " +
                    "for agent.id='" + agentId + "'.", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * Overridable check called by updateNoCache and deleteNoCache; insertNoCache does not call it.
     */
    protected void checkWritePermission(Agent agent) {
        Authority.getInstance().assertPermission(agent, "write");
    }
}
