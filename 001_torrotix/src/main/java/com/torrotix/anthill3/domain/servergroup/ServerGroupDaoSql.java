/*
 * Saves server groups to SQL tables and reads them back, using SQL text looked up by key through
 * getStatement on the connection supplied by DaoSql. A save runs in steps: first the group row,
 * then its agent id links, then its property values. For the links and the property values, only
 * the entries the persistent collections mark as inserted, updated or deleted are written, and
 * fixate is called afterwards. Reads build a ServerGroup from one result-set row and give it a
 * lazy agent set that names lazyRestoreServerGroupEndpointSet as its loader. Several statements
 * also bind the current user's id, and update uses the version column to detect a concurrent save.
 */
package com.torrotix.anthill3.domain.servergroup;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.property.PropertyInformation;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.persistence.collections.LazyPersistentHashSet;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;
import com.torrotix.persistence.collections.PersistentSet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerGroupDaoSql extends DaoSql<ServerGroup> {

    /**
     * Keys passed to getStatement to look up the SQL for each operation; the class holds only the
     * key, so parameter order in each method must match the SQL text stored under that key.
     */
    static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String INSERT_ENDPOINT = "INSERT_ENDPOINT";
    static final String RESTORE_ENDPOINT_SET = "RESTORE_ENDPOINT_SET";
    static final String RESTORE_ENDPOINT_SET_FOR_USER = "RESTORE_ENDPOINT_SET_FOR_USER";
    static final String DELETE_ENDPOINT = "DELETE_ENDPOINT";
    static final String DELETE_ENDPOINT_SET = "DELETE_ENDPOINT_SET";
    static final String RESTORE_ALL_FOR_AGENT = "RESTORE_ALL_FOR_AGENT";
    static final String RESTORE_ALL_FOR_ENVIRONMENT_GROUP = "RESTORE_ALL_FOR_ENVIRONMENT_GROUP";
    static final String RESTORE_ALL_FOR_WORKFLOW = "RESTORE_ALL_FOR_WORKFLOW";
    static final String RESTORE_BUILD_REQUEST_COUNT_FOR_SERVER_GROUP = "RESTORE_BUILD_REQUEST_COUNT_FOR_SERVER_GROUP";
    static final String RESTORE_WORKFLOW_CASE_COUNT_FOR_SERVER_GROUP = "RESTORE_WORKFLOW_CASE_COUNT_FOR_SERVER_GROUP";
    static final String RESTORE_PROJECT_WORKFLOW_TRIGGER_NAME_FOR_SERVER_GROUP = "RESTORE_PROJECT_WORKFLOW_TRIGGER_NAME_FOR_SERVER_GROUP";
    static final String RESTORE_ENVIRONMENT_GROUP_NAMES_FOR_SERVER_GROUP = "RESTORE_ENVIRONMENT_GROUP_NAMES_FOR_SERVER_GROUP";

    /**
     * Keys for the property value table: storePropertyValuesForServerGroup uses the insert, update
     * and delete keys in that order, and restorePropertyValuesForServerGroup uses the restore key.
     */
    static final String RESTORE_PROPERTY_VALUES = "RESTORE_PROPERTY_VALUES";
    static final String INSERT_PROPERTY_VALUE = "INSERT_PROPERTY_VALUE";
    static final String UPDATE_PROPERTY_VALUE = "UPDATE_PROPERTY_VALUE";
    static final String DELETE_PROPERTY_VALUE = "DELETE_PROPERTY_VALUE";



    /**
     * The ENV_ADMIN permission check runs before any SQL, and anything thrown inside, including by
     * that check, reaches the caller wrapped in a PersistenceException.
     */
    @Override
    public void insert(ServerGroup target)
            throws PersistenceException  {
        PreparedStatement stmt = null;

        try {
            try {
                Authority.getInstance().assertPermission(SystemFunction.ENV_ADMIN, "read");
                stmt = getConnection().prepareStatement(getStatement("INSERT"));

                // This must line up with the columns of the INSERT statement
                int col = 0;
                // The id is held in a local because it is bound to the group row and is also the
                // key under which the agent links are stored.
                long id = target.getId();
                stmt.setLong(++col, id);                  // 1 id
                stmt.setLong(++col, target.getVer());        // 2 ver
                stmt.setString(++col, target.getName());        // 3 name
                stmt.setString(++col, target.getShortName());            // 4 short name
                stmt.setString(++col, target.getDescription());            // 5 description
                stmt.executeUpdate();

                // store agent info
                PersistentSet<Long> agentSet = target.agentSet;
                // storeAgentSet returns at once when the set is not dirty, so a new group with no
                // agents writes no link rows.
                storeAgentSet(id, agentSet);
            } finally {
                // The inner finally closes the INSERT statement whether it succeeded or not,
                // before property values are written on their own statements.
                close(stmt);
            }

            // Property values are written after the group row and its links; a failure here still
            // wraps into PersistenceException, but the row above has already been executed.
            storePropertyValuesForServerGroup(target);
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }

    
    /**
     * Optimistic locking: the row is written with version oldVer + 1 only where it still has
     * oldVer. Example: target at ver 4 binds 5 as the new version and 4 as the old one; if another
     * save already moved the row to 5, nothing matches, the count is 0, and
     * ConcurrentModificationException is thrown and then wrapped by the outer catch.
     */
    @Override
    public void update(ServerGroup target)
            throws PersistenceException {
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            try {
                Authority.getInstance().assertPermission(target, "write");

                stmt = getConnection().prepareStatement(getStatement("UPDATE"));

                // Seven parameters in this order, new version, name, short name, description, id,
                // old version, user id, must match the UPDATE text.
                int col = 0;
                long id = target.getId();
                stmt.setLong(++col, newVer);                       // new ver
                stmt.setString(++col, target.getName());        // name
                stmt.setString(++col, target.getShortName());
                stmt.setString(++col, target.getDescription());
                stmt.setLong(++col, id);          // id
                stmt.setLong(++col, oldVer);        // old ver
                stmt.setLong(++col, user.getId());   // current user

                updateCount = stmt.executeUpdate();

                // Zero updated rows stops the save before the agent set is touched, so links are
                // never written for a row that was not updated.
                if (updateCount == 0) {
                    throw new ConcurrentModificationException();
                }
                
                // store agent info
                PersistentSet<Long> agentSet = target.agentSet;
                storeAgentSet(id, agentSet);
            } finally {
                close(stmt);
            }

            // The version on the object is advanced only after the row and links are written, so a
            // failure leaves target at oldVer and a retry binds the same old version.
            target.setVer(newVer);
            
            storePropertyValuesForServerGroup(target);
        } catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
    }


    /**
     * Reads at most one row per call by advancing the cursor, and returns null once no row
     * remains; the restoreAll... loops depend on that null to stop. The five columns are read by
     * position, so the SELECT must list id, ver, name, short name, description in that order.
     */
    @Override
    public ServerGroup restore(ResultSet rs)
            throws PersistenceException {
        ServerGroup result = null;

        try {
            if (rs.next()) {
                int col = 0;
                Long id = rs.getLong(++col);                     // id
                long ver = rs.getLong(++col);              // ver 2
                String name = rs.getString(++col);    // 3
                String shortName = rs.getString(++col);    // 4
                String description = rs.getString(++col);            // 5 description

                result = new ServerGroup(false);
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.shortName = shortName;
                result.description = description;
                
                // lazy restore the endpoints
                GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(ServerGroup.class, 
                    "lazyRestoreServerGroupEndpointSet", new Class[] { Handle.class }, Handle.valueOf(result));

                result.agentSet = new LazyPersistentHashSet<Long>(delegate, result);
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }

        return result;
    }
    
    /**
     * Get the property values for a particular server group.
     * 
     * @param serverGroupId id of the server group being restored 
     * @throws PersistenceException if problems
     * 
     */
    public PersistentMap<String, PropertyInformation> restorePropertyValuesForServerGroup(Long serverGroupId) 
            throws PersistenceException {
        // Rows are collected in a plain HashMap first and wrapped in a PersistentHashMap only
        // after every row has been read.
        Map<String, PropertyInformation> result = new HashMap<String, PropertyInformation>();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_PROPERTY_VALUES));
            try {
                int col = 0;
                DaoSqlHelper.setLong(stmt, ++col, serverGroupId);
    
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        String name = rs.getString("NAME");
                        String value = rs.getString("VALUE");
                        // A null VALUE means the text was kept in the LONG_VALUE large-object
                        // column, the counterpart of setShortAndLongValues used when storing.
                        if (value == null) { 
                            // fall back to the large value column
                            value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                        }
                        // SECURE is kept as an integer; any nonzero value reads as true, matching
                        // the 1 or 0 written on store.
                        boolean secure = rs.getInt("SECURE") != 0;
                        String description = rs.getString("DESCRIPTION");
                        
                        PropertyValue pvalue = new PropertyValue(value, true, secure);
                        PropertyInformation pinfo = new PropertyInformation(pvalue, description); 
                        // Rows are keyed by NAME, so if two rows share a name the later one read
                        // replaces the earlier.
                        result.put(name, pinfo);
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
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error removing object in database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing object in database", e);
        }
        return new PersistentHashMap<String, PropertyInformation>(result);
    }
    
    
    /**
     * Store the property values for a particular server group.
     * 
     * @param target the server group whose property values are stored
     * @throws PersistenceException
     */
    void storePropertyValuesForServerGroup(ServerGroup target) 
            throws PersistenceException {
        Long groupId = target.getId();
        // The map is expected to track its own changes; only entries returned by getInsertedArray,
        // getUpdatedArray and getDeletedArray are written, not the whole map.
        PersistentMap pvalueMap = target.getPersistentPropertyMap();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(INSERT_PROPERTY_VALUE));
            try {
                MapEntry[] entries = pvalueMap.getInsertedArray();
                int count = entries.length;
                for (int i = 0; i < count; i++) {
                    int col = 0;
                    Map.Entry entry = entries[i];
                    // Insert parameters: group id, property name, the value column or columns,
                    // secure flag, description.
                    DaoSqlHelper.setLong(stmt, ++col, groupId);
                    stmt.setString(++col, (String) entry.getKey());
                    // setShortAndLongValues returns a column index that is assigned back to col,
                    // so the following ++col binds the parameter after the one it returns, not a
                    // fixed position.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, ++col,
                                ((PropertyInformation) entry.getValue()).getPropertyValue().getStoredValue());
                    stmt.setInt(++col, ((PropertyInformation) entry.getValue()).getPropertyValue().isSecure() ? 1 : 0);
                    stmt.setString(++col, ((PropertyInformation) entry.getValue()).getDescription());
                    
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not insert a Property Value");
                    }
                }
            }
            finally {
                stmt.close();
            }
            
            stmt = getConnection().prepareStatement(getStatement(UPDATE_PROPERTY_VALUE));
            try {
                MapEntry[] entries = pvalueMap.getUpdatedArray();
                int count = entries.length;
                for (int i = 0; i < count; i++) {
                    int col = 0;
                    Map.Entry entry = entries[i];
                    // The UPDATE binds the new data first and the group id and name last, as the
                    // columns that pick the row.
                    col = DaoSqlHelper.setShortAndLongValues(stmt, ++col, 
                                ((PropertyInformation) entry.getValue()).getPropertyValue().getStoredValue());
                    stmt.setInt(++col, ((PropertyInformation) entry.getValue()).getPropertyValue().isSecure() ? 1 : 0);
                    stmt.setString(++col, ((PropertyInformation) entry.getValue()).getDescription());
                    DaoSqlHelper.setLong(stmt, ++col, groupId);
                    stmt.setString(++col, (String) entry.getKey());
                    
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Update a Property Value");
                    }
                }
            }
            finally {
                stmt.close();
            }
            
            stmt = getConnection().prepareStatement(getStatement(DELETE_PROPERTY_VALUE));
            try {
                MapEntry[] entries = pvalueMap.getDeletedArray();
                int count = entries.length;
                for (int i = 0; i < count; i++) {
                    int col = 0;
                    Map.Entry entry = entries[i];
                    // Delete needs only the group id and property name to find the row.
                    DaoSqlHelper.setLong(stmt, ++col, groupId);
                    stmt.setString(++col, (String) entry.getKey());
                    
                    if (stmt.executeUpdate() == 0) {
                        throw new PersistenceException("Could not Delete a Property Value");
                    }
                }
            }
            finally {
                stmt.close();
            }
            
            // fixate is reached only after all three passes succeed; if any statement throws, the
            // tracked inserts, updates and deletes stay recorded for the next save.
            pvalueMap.fixate();
        }
        catch (IOException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class
                            + " object in database", e);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class
                            + " object in database", e);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error removing " + PropertyValue.class
                            + " object in database", e);
        }
    }
    
    
    /**
     * A null name returns null without touching the database.
     */
    public ServerGroup restoreForName(String name) 
            throws PersistenceException {
        ServerGroup result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                // The current user's id is the second parameter; since restore reads only the
                // first row, only one group is returned even if several rows match.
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
    
    
    @Override
    public ServerGroup[] restoreAll() 
            throws PersistenceException {
        // The base class result is converted to a ServerGroup[] through cloneArrayAs.
        return cloneArrayAs(super.restoreAll(), ServerGroup[].class);
    }

    
    /**
     * Binds the environment group id and the current user's id; a null envId fails on unboxing
     * inside the try and reaches the caller as a PersistenceException.
     */
    public ServerGroup[] restoreAllForEnvironmentGroup(Long envId) 
            throws PersistenceException {
        List<ServerGroup> resultList = new ArrayList<ServerGroup>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement( RESTORE_ALL_FOR_ENVIRONMENT_GROUP));

            stmt.setLong(1, envId);
            stmt.setLong(2, user.getId());
            
            rs = stmt.executeQuery();
            
            ServerGroup target;
            // Each restore call consumes one row and returns null when the cursor is exhausted; no
            // rows gives a zero-length array.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring all Projects from database", e);
        }
        finally {
            close(rs, stmt);
        }

        ServerGroup[] result = new ServerGroup[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    public ServerGroup[] restoreAllForAgent(Long agentId) 
            throws PersistenceException {
        List<ServerGroup> resultList = new ArrayList<ServerGroup>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement( RESTORE_ALL_FOR_AGENT));

            // Agent id first, then the current user's id, both as longs.
            stmt.setLong(1, agentId);
            stmt.setLong(2, user.getId());
            
            rs = stmt.executeQuery();
            
            ServerGroup target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring from database", e);
        }
        finally {
            close(rs, stmt);
        }

        ServerGroup[] result = new ServerGroup[resultList.size()];
        resultList.toArray(result);
        return result;
    }


    public ServerGroup[] restoreAllForWorkflow(Workflow workflow) 
            throws PersistenceException {
        List<ServerGroup> resultList = new ArrayList<ServerGroup>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement( RESTORE_ALL_FOR_WORKFLOW));

            // Only the workflow id is bound here, with no user id parameter, so the SQL under this
            // key takes one argument.
            stmt.setLong(1, workflow.getId());
            
            rs = stmt.executeQuery();
            
            ServerGroup target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring all Projects from database", e);
        }
        finally {
            close(rs, stmt);
        }

        ServerGroup[] result = new ServerGroup[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    /**
     * Order of steps: permission check, removal of every agent link of the group, removal of the
     * group row, then removal of the security Resource for the group if one exists. The row count
     * of the DELETE is not checked here, unlike update.
     */
    @Override
    public void delete(ServerGroup target) 
            throws PersistenceException {
        ServerGroup serverGroup = target;
        PreparedStatement stmt = null;
        
        try {
            Authority.getInstance().assertPermission(target, "write");
            
            deleteServerGroupEndpointSet(serverGroup);

            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            stmt.setLong(1, target.getId());
            stmt.setLong(2, user.getId());

            stmt.executeUpdate();
            
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
            
            if (resource != null) {
                // The resource is deleted through the Dao registered for it, which is cast to
                // ResourceDaoSql.
                ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
                rds.delete(resource);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing ServerGroup object in database", e);
        }
        finally {
            close(null, stmt);
        }

    }
    
    /**
     * A null id returns an empty array without running a query; otherwise the NAME column of every
     * row is returned in query order.
     */
    public String[] getEnvironmentGroupNamesForEnvironment(Long id) throws PersistenceException {
        if (id == null) {
            return new String[0];
        }
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        List resultList = new LinkedList();
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ENVIRONMENT_GROUP_NAMES_FOR_SERVER_GROUP));

            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            while (rs.next()) {
                resultList.add(rs.getString("NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        String[] result = new String[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * A null handle returns null rather than an empty set; otherwise the result is a new HashSet
     * of agent ids.
     */
    public Set<Long> lazyRestoreServerGroupEndpointSet(final Handle serverGroupHandle) 
            throws PersistenceException {
        Set<Long> result = null;
        
        if (serverGroupHandle == null) {
            return result;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            Set<Long> agentSet;
            try {
                // Parameter positions depend on the user: admin and anthill users run the
                // unfiltered query, so the group id goes to position 1; for any other user the
                // user id takes position 1 and the group id moves to position 2.
                int col = 1;
                if (user.isAdmin() || user.isAnthill()) {
                    stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ENDPOINT_SET));
                } else {
                    stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_ENDPOINT_SET_FOR_USER));
                    stmt.setLong(col++, user.getId());
                }

                stmt.setLong(col++, serverGroupHandle.getId());
                agentSet = new HashSet<Long>();
    
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    // The agent id is read from the second column of each row; repeated ids
                    // collapse in the HashSet.
                    agentSet.add(rs.getLong(2));
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e);
            }
            result = agentSet;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * The query is expected to return a single row holding the count; if it returns none, getLong
     * fails and the error is wrapped as a PersistenceException.
     */
    public long restoreBuildRequestCountForServerGroup(final Handle serverGroupHandle) 
            throws PersistenceException {
        
        long result = 0;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_BUILD_REQUEST_COUNT_FOR_SERVER_GROUP));
            stmt.setLong(1, serverGroupHandle.getId());
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getLong(1);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring build request count", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    public long restoreWorkflowCaseCountForServerGroup(final Handle serverGroupHandle) 
        throws PersistenceException {
    
        long result = 0;
        
        // A null handle gives a count of 0 without a query.
        if (serverGroupHandle == null) {
            return result;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_WORKFLOW_CASE_COUNT_FOR_SERVER_GROUP));

            stmt.setLong(1, serverGroupHandle.getId());
            
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getLong(1);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * A null handle returns an empty map; otherwise each row maps P_NAME to W_NAME.
     */
    public Map<String, String> restoreProjectWorkflowTriggerNamesForServerGroup(final Handle serverGroupHandle) 
            throws PersistenceException {
        
        Map<String, String> result = new HashMap<String, String>();
        
        if (serverGroupHandle == null) {
            return result;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_PROJECT_WORKFLOW_TRIGGER_NAME_FOR_SERVER_GROUP));

            stmt.setLong(1, serverGroupHandle.getId());
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Keys are P_NAME, so when a name appears in more than one row only the last
                // W_NAME read is kept.
                result.put(
                    rs.getString("P_NAME"), 
                    rs.getString("W_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Writes only the changes tracked by the set: inserted ids get a link row, deleted ids have
     * theirs removed, and fixate runs last, reached only when every statement succeeded. Row
     * counts are not checked here, unlike the property value passes.
     */
    private void storeAgentSet(long serverGroupId, PersistentSet<Long> agentSet) 
    		throws PersistenceException {
    	
    	// A set that is not dirty has nothing to write, so no statement is prepared and fixate is
    	// not called.
    	if (!agentSet.isDirty()) {
    		return;
    	}
        Set<Long> newEntries = agentSet.getInsertedSet();
        Set<Long> deletedEntries = agentSet.getDeletedSet();
        
        PreparedStatement stmt = null;
        
        try {
        	try {
	            stmt = getConnection().prepareStatement(getStatement(INSERT_ENDPOINT));
	            
	            for (Long newEntry : newEntries) {
	                int col = 0;
	                stmt.setLong(++col, serverGroupId);
	                stmt.setLong(++col, newEntry);
	
	                stmt.executeUpdate();
	            }
        	}
        	finally {
	            // The INSERT statement is closed in its own finally before the same variable is
	            // reused for the DELETE statement, which the outer finally closes.
	            close(stmt);
        	}
	
           	stmt = getConnection().prepareStatement(getStatement(DELETE_ENDPOINT));
	
	        for (Long deletedEntry : deletedEntries) {
	            int col = 0;
	            stmt.setLong(++col, serverGroupId);
	            stmt.setLong(++col, deletedEntry);
	
	            stmt.executeUpdate();
	        }
        }
		catch (Exception e) {
		    throw new PersistenceException("Error storing object in database", e);
		}
        finally {
            close(stmt);
        }
		
		agentSet.fixate();
    }

	/**
	 * Removes every agent link of the group with one statement keyed by the group id; a null
	 * target does nothing.
	 */
	private void deleteServerGroupEndpointSet(ServerGroup target)
			throws PersistenceException {
		
		if (target == null) {
			return;
		}

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_ENDPOINT_SET));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting object", e);
        }
        finally {
            // The statement is closed directly here, and an error while closing is swallowed so it
            // cannot replace the outcome of the delete.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    // ignore failure to close the statement
                }
            }
        }
	}

}
