/*
 * Persists environment groups through SQL statements looked up by key with getStatement, covering
 * insert, versioned update, delete, and lookups by name or by server group membership with an
 * optional name or description filter. Every insert and update of the group row is followed by
 * storeServerGroupArray, which writes the pending additions and removals of the group's server
 * group set to a link table and then fixates the set. restore turns one result row into an
 * EnvironmentGroup per call, so the list queries call it until it returns null. Most queries and
 * the update and delete bind the user field's id as their last parameter.
 */
package com.torrotix.anthill3.domain.environmentgroup;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EnvironmentGroupDaoSql extends DaoSql<EnvironmentGroup> {
    /**
     * These constants are statement keys passed to getStatement, not SQL text, so the SQL itself
     * lives wherever getStatement resolves them.
     */
    static final String RESTORE_STATUS_SET =
        "RESTORE_STATUS_SET";
    
    static final String RESTORE_FOR_NAME =
        "RESTORE_FOR_NAME";

    static final String RESTORE_ALL_FOR_ENVIRONMENT = 
        "RESTORE_ALL_FOR_ENVIRONMENT";

    /**
     * Keys for adding and removing one link row between an environment group and a server group;
     * both are bound with the group id first and the server group id second.
     */
    static final String INSERT_EG_SG =
        "INSERT_EG_SG";
    
    static final String DELETE_EG_SG =
        "DELETE_EG_SG";

    private static final String GET_ACTIVE_PROJECT_NAMES_FOR_ENVIRONMENT_GROUP = 
        "GET_ACTIVE_PROJECT_NAMES_FOR_ENVIRONMENT_GROUP";
    
    private static final String RESTORE_ALL_NOT_IN_ENVIRONMENT = 
        "RESTORE_ALL_NOT_IN_ENVIRONMENT";
    
    /**
     * Literal placeholder that is replaced inside the statement template text before the statement
     * is prepared, so it must appear verbatim in the templates that use it.
     */
    private static final String ENV_GROUP_FILTER_TOKEN =
        "@ENV_GROUP_FILTER@";
    
    /**
     * Keys for the name and description conditions that generateEnvironmentGroupFilter joins with
     * OR inside one parenthesised AND clause.
     */
    private static final String ENV_GROUP_NAME_FILTER = 
        "ENV_GROUP_NAME_FILTER";
    
    private static final String ENV_GROUP_DESC_FILTER = 
        "ENV_GROUP_DESC_FILTER";

    /**
     * The ENV_ADMIN check runs before the try block, so a permission failure is not wrapped. The
     * four values are bound in the order id, version, name, description. The new group's server
     * group links are then written, and any failure from that step is wrapped in a
     * PersistenceException.
     */
    @Override
    public void insert(EnvironmentGroup target) throws PersistenceException {
        PreparedStatement stmt = null;

        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            int col = 0;
            
            long id = target.getId();
    
            col++;
            stmt.setLong(col, id);

            col++;
            stmt.setLong(col, target.getVer());
    
            col++;
            stmt.setString(col, target.getName());

            col++;
            stmt.setString(col, target.getDescription());
    
            stmt.executeUpdate();
            
            // Insert server group refs not yet persisted
            storeServerGroupArray(target);
            
        } 
        catch (Exception e) {
            throw new PersistenceException(
                    "Error isnerting Environment Group in database", e);
        }
        finally {
            close(null, stmt);
        }
    }

    @Override
    public void update(EnvironmentGroup target) throws PersistenceException {
        
        // Optimistic locking. For a group held at version 4, the row is matched only while it is
        // still at version 4, and it is rewritten with version 5.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        SystemFunction.assertPermission(SystemFunction.ENV_ADMIN);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
    
            int col = 0;

            long id = target.getId();
    
            col++;
            stmt.setLong(col, newVer);
    
            col++;
            stmt.setString(col, target.getName());

            col++;
            stmt.setString(col, target.getDescription());

            col++;
            stmt.setLong(col, id);
    
            col++;
            stmt.setLong(col, oldVer);

            col++;
            // The user id is bound as the sixth and last parameter, after the id and the old
            // version that locate the row.
            stmt.setLong(col, user.getId());

            updateCount = stmt.executeUpdate();
            
            // No row matched, so the version or the row changed since this object was read. The
            // exception raised here is caught below and rethrown wrapped in a
            // PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The object's version advances only after the row update succeeded, so a failed
            // update leaves it at the old version.
            target.setVer(newVer);
            
            // Update server group refs
            storeServerGroupArray(target);
        } 
        catch (Exception e) {
            throw new PersistenceException(
                    "Error updating Environment Group in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Advances the cursor by exactly one row and returns null when no row remains, which is what
     * the list queries' loops rely on. Columns are read by position: id, version, name,
     * description. Name and description are injected through field metadata rather than setters.
     */
    @Override
    public EnvironmentGroup restore(ResultSet rs) throws PersistenceException {
        EnvironmentGroup result = null;

        try {
            if (rs.next()) {
                
                int col = 0;
            
                col++;
                Long id = rs.getLong(col);
                
                col++;
                long ver = rs.getLong(col);
                
                col++;
                String name = rs.getString(col);
            
                col++;
                String description = rs.getString(col);
            
                ClassMetaData md = ClassMetaData.get(EnvironmentGroup.class);
                FieldMetaData fmd = null;
    
                result = new EnvironmentGroup(false);
                result.setId(id);
                result.setVer(ver);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
            
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring Environment Group", sqle);
        }

        return result;
    }

    /**
     * Null checks run first. The write permission check and the clearing of every server group
     * link both happen before the group row is deleted. Only SQLException is wrapped here, so a
     * PersistenceException from the helpers propagates unchanged.
     */
    @Override
    public void delete(EnvironmentGroup target) throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException("The Environment Group must be non-null.");
        }
        
        if (target.getId() == null) {
            throw new IllegalArgumentException("The Environment Group must have a non-null id value.");
        }
        
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {  
            Authority.getInstance().assertPermission(target, "write");
            
            deleteAllServerGroupArray(target);
            
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            
            stmt.setLong(1, id);
            stmt.setLong(2, user.getId());
    
            deleteCount = stmt.executeUpdate();
            
            // Zero rows deleted is reported as a permission problem. By this point the link rows
            // have already been removed.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete Environment Group.  Please check your permissions.");
            }
            
            // Delete the resource
            Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
            // No resource may be registered for the group, in which case only the group row is
            // removed.
            if (resource != null) {
                ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
                rds.delete(resource);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException("Error deleting Environment Group in database: "+e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Restores the Environment Group for the name
     * 
     * @param name The Environment Group name
     * @return Environment Group
     * @throws PersistenceException failure restoring the EnvironmentGroup
     */
    public EnvironmentGroup restoreForName(String name) throws PersistenceException {
        // A null name returns null without querying. Only the first matching row is read, and a
        // name with no match also yields null.
        EnvironmentGroup result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                
                stmt.setString(1, name);
                stmt.setLong(2, user.getId());
                
                rs = stmt.executeQuery();
                
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Environment Group from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
            
        return result;
    }
    
    /**
     * 
     * @param nameFilter filter string
     * @return filter string with needed sql commands
     */
    protected String generateEnvironmentGroupFilter(String nameFilter) {
        
        // Returns an empty string for a null, empty or whitespace-only filter, so the token
        // disappears from the query. Otherwise it returns " AND (<name filter> OR <desc filter>)".
        // restoreAllForQueryReplaceTokens binds two filter values for this clause, one for each
        // fragment.
        StringBuilder stringBuilder = new StringBuilder();
        
        // Global name and description filter
        if (StringUtils.isNotBlank(nameFilter)) {
            stringBuilder.append(" AND");
            stringBuilder.append(" (" +
                    getStatement(ENV_GROUP_NAME_FILTER));
            
            stringBuilder.append(" OR " +
                    getStatement(ENV_GROUP_DESC_FILTER) + ")");
        }
        
        return stringBuilder.toString();
    }
    
    /**
     * Returns all Environment Groups that have the environment
     * 
     * @param environment the environment
     * @return Environment Group[]
     * @throws PersistenceException failure restoring the Environment Group
     */
    public EnvironmentGroup[] restoreAllForEnvironment(ServerGroup environment) throws PersistenceException {
        // The token is replaced with nothing and a null filter is passed, so only the environment
        // id and the user id are bound.
        Map<String,String> token2ValueMap = new HashMap<String,String>();
        // No filter for this query
        token2ValueMap.put(ENV_GROUP_FILTER_TOKEN, "");
        
        return restoreAllForQueryReplaceTokens(
                RESTORE_ALL_FOR_ENVIRONMENT, environment, token2ValueMap, null);
    }
    
    /**
     * Returns all Environment Groups that have the environment and whose
     * name or description matches the supplied filter.
     * 
     * @param environment the environment
     * @param filter use to filter results
     * @return Environment Group[]
     * @throws PersistenceException failure restoring the Environment Group
     */
    public EnvironmentGroup[] restoreAllForEnvironment(
            ServerGroup environment, 
            String filter)
            throws PersistenceException {
        Map<String,String> token2ValueMap = new HashMap<String,String>();
        // Builds the optional filter clause and passes the raw filter along, so the clause and its
        // bound values both depend on the same string.
        String environmentGroupFilterSql = 
            generateEnvironmentGroupFilter(filter);
        token2ValueMap.put(
                ENV_GROUP_FILTER_TOKEN, environmentGroupFilterSql);
        
        return restoreAllForQueryReplaceTokens(
                RESTORE_ALL_FOR_ENVIRONMENT, environment, token2ValueMap, filter);
    }
    
    /**
     * Returns all Environment Groups that DO NOT have the environment and whose
     * name or description matches the supplied filter.  
     * Filter may be null to get all Environment Groups that don't have the environment.
     * 
     * @param environment the environment
     * @param filter may be null
     * @return Environment Group[]
     * @throws PersistenceException failure restoring the Environment Group
     */
    public EnvironmentGroup[] restoreAllNotInEnvironment(
            ServerGroup environment, 
            String filter) 
            throws PersistenceException {
        // Same steps as the filtered restoreAllForEnvironment, but with the template that selects
        // groups lacking the environment.
        Map<String,String> token2ValueMap = new HashMap<String,String>();
        String environmentGroupFilterSql = 
            generateEnvironmentGroupFilter(filter);
        token2ValueMap.put(
                ENV_GROUP_FILTER_TOKEN, environmentGroupFilterSql);
        
        return restoreAllForQueryReplaceTokens(
                RESTORE_ALL_NOT_IN_ENVIRONMENT, environment, token2ValueMap, filter);
    }
    
    /**
     * Returns all Environment Groups for a statement name using the specified
     * filter.
     * 
     * @param statementName name of the statement template
     * @param environment the environment
     * @param tokenName2Value tokens to replace in the statement template
     * @param filter may be null
     * @return Environment Group[]
     * @throws PersistenceException failure restoring the Environment Groups
     */
    protected EnvironmentGroup[] restoreAllForQueryReplaceTokens(
            String statementName, 
            ServerGroup environment, 
            Map<String, String> tokenName2Value,
            String filter) 
    throws PersistenceException {
        // A null environment returns an empty array without touching the database. A non-blank
        // filter is lowercased and converted into the database's LIKE syntax. Parameters are bound
        // in the order environment id, then the filter twice if present, then the user id.
        EnvironmentGroup[] result = null;
        
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (environment != null) {
            // This function expects strings to use user SQL LIKE pattern 
            // convert to DB specific SQL LIKE pattern.
            String fixedFilter = getSqlLikePatternForUserPattern(
                    StringUtils.isNotBlank(filter) ? filter.toLowerCase(): filter);
            
            try {
                int col = 0;
                
                // Since we need to replace token names with values
                // in the query string first we retrieve the template string and
                // do the replacements.
                String statementStr = getStatement(statementName);
                
                // String.replace substitutes every literal occurrence of each token, so a template
                // may repeat a token.
                for (Map.Entry<String,String> entry : tokenName2Value.entrySet()) {
                    statementStr = statementStr.replace(entry.getKey(), 
                            entry.getValue());
                }
                // The statement is prepared only after all substitutions, because a parameter
                // count that depends on the filter clause must be final before binding.
                stmt = getConnection().prepareStatement(statementStr);
                col++;
                stmt.setLong(col, environment.getId());
                
                if (StringUtils.isNotBlank(fixedFilter)) {
                    col++;
                    stmt.setString(col, fixedFilter);

                    // Same filter value for the description condition
                    col++;
                    stmt.setString(col, fixedFilter);
                }
                
                col++;
                stmt.setLong(col, user.getId());
                
                rs = stmt.executeQuery();
                
                EnvironmentGroup environmentGroup = null;
                // Each call to restore consumes one row, and null marks the end of the result set.
                while ((environmentGroup = restore(rs)) != null) {
                    resultList.add(environmentGroup);
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Environment Groups from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
            
        // A presized array is passed so toArray fills it and returns an EnvironmentGroup array
        // rather than an Object array.
        result = new EnvironmentGroup[resultList.size()];
        result = (EnvironmentGroup[]) resultList.toArray(result);
        return result;
    }
    
    
    /***************************************************************************
     * Method to store the Environment Group - Server Group relations
     */
    private void storeServerGroupArray(EnvironmentGroup envGroup) throws PersistenceException {
        
        // Synchronising on the group keeps the set's pending lists from changing while they are
        // written. A null serverGroupSet skips all SQL. Inserts run before deletes, and fixate is
        // reached only after every statement has executed.
        synchronized (envGroup) {
            if (envGroup.serverGroupSet != null) {
                Object[] insertedServerGroup = envGroup.serverGroupSet.getInsertedArray();
                Object[] deletedServerGroup = envGroup.serverGroupSet.getDeletedArray();
                
                ServerGroup temp;
                PreparedStatement stmt = null;
                int col;
                
                try {
                    // insert relational records
                    stmt = getConnection().prepareStatement(getStatement(INSERT_EG_SG));
                    
                    for (int i = 0; i < insertedServerGroup.length; i++) {
                        col = 1;
                        
                        // Group id first, server group id second, matching the INSERT_EG_SG
                        // parameter order.
                        temp = (ServerGroup)insertedServerGroup[i];
                        
                        stmt.setLong(col, envGroup.getId());
                        col++;
                        
                        stmt.setLong(col, temp.getId());
                        
                        stmt.executeUpdate();
                    }
                    // The insert statement is closed before the variable is reused for the delete
                    // statement. The finally block closes whichever statement is current if a step
                    // fails.
                    close(stmt);
                    stmt = getConnection().prepareStatement(getStatement(DELETE_EG_SG));
                    
                    for (int i = 0; i < deletedServerGroup.length; i++) {
                        col = 1;
                        
                        temp = (ServerGroup)deletedServerGroup[i];
                        
                        stmt.setLong(col, envGroup.getId());
                        col++;
                        
                        stmt.setLong(col, temp.getId());
                        
                        stmt.executeUpdate();
                    }
                    close(stmt);
                    
                    // Called only when every insert and delete succeeded; an exception skips it.
                    envGroup.serverGroupSet.fixate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new PersistenceException("Error storing Environment Group Environments in database", e);
                }
                finally {
                    close(stmt);
                }
            }
        }
    }
    
    /***************************************************************************
     * Method to delete all the Environment Group - Server Group relations
     */
    private void deleteAllServerGroupArray(EnvironmentGroup envGroup) throws PersistenceException {
        // getServerGroupArray is called for its side effect and its result is discarded;
        // serverGroupSet is then read directly. Clearing the set and storing it turns every
        // current link into a pending deletion, so storeServerGroupArray removes them all.
        synchronized (envGroup) {
            envGroup.getServerGroupArray();
            envGroup.serverGroupSet.clear();
            
            storeServerGroupArray(envGroup);
        }
    }
    
    /**
     * Finds all active project names that use this environment group.
     * 
     * @param envGroupId The environment group id
     * @return String[] for the project names
     * @throws PersistenceException failure
     */
    public String[] getActiveProjectNamesFor(Long envGroupId) throws PersistenceException {
        // Returns an empty array when no project matches. A null envGroupId fails at longValue
        // inside the try block and surfaces as a PersistenceException.
        List resultList = new LinkedList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_ENVIRONMENT_GROUP));
            
            stmt.setLong(1, envGroupId.longValue());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                // The name is read by the column label NAME, so the query must return a column
                // under that label.
                resultList.add(rs.getString("NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Environment Group project names from the database", e);
        }
        finally {
            close(rs, stmt);
        }
            
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
}
