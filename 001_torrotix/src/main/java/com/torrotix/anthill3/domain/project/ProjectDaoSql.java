/*
 * Stores Project objects in SQL tables. Scalar fields go into their own columns, the rest of the
 * object is marshalled into a stream, and name/value properties go into a separate property table.
 * SQL text is looked up by key through the inherited getStatement. The finder methods pass a key
 * and bind values to the inherited query helpers, and restore turns a result row back into a
 * Project. Insert and update write the project row first, then rewrite every property by deleting
 * all rows and inserting the current list, then call fixate on the property-value groups. Update
 * checks the version and the current user's id, and delete removes the properties, then the
 * project row, then the matching security resource.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.property.PropertyValueGroupDelegate;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.LazyPersistentHashSet;

import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Extends the generic DaoSql for Project and overrides insert, update, delete and the single-row
 * restore. The inherited user field supplies the id bound into the user-scoped statements.
 */
public class ProjectDaoSql extends DaoSql<Project> {
    
    private static Logger log = Logger.getLogger(ProjectDaoSql.class);
    
    /**
     * Each constant is a key handed to getStatement or to the inherited query helpers, not SQL
     * text; the named statement holds the SQL itself.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    protected static final String RESTORE_LIKE_NAME = "RESTORE_LIKE_NAME";
    
    protected static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";
    protected static final String RESTORE_ALL_NAMED_HANDLES = "RESTORE_ALL_NAMED_HANDLES";
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_ALL_ACTIVE_TEMPLATES = "RESTORE_ALL_ACTIVE_TEMPLATES";
    protected static final String RESTORE_ALL_FOR_STATUS_GROUP = "RESTORE_ALL_FOR_STATUS_GROUP";
    protected static final String RESTORE_ALL_FOR_STAMP_STYLE_GROUP = "RESTORE_ALL_FOR_STAMP_STYLE_GROUP";
    protected static final String RESTORE_ALL_FOR_CLEANUP_POLICY = "RESTORE_ALL_FOR_CLEANUP_POLICY";
    protected static final String RESTORE_ALL_FOR_ARTIFACT_SET_GROUP = "RESTORE_ALL_FOR_ARTIFACT_SET_GROUP";
    protected static final String RESTORE_ALL_ACTIVE_FOR_FOLDER = "RESTORE_ALL_ACTIVE_FOR_FOLDER";
    protected static final String RESTORE_ALL_FOR_FOLDER = "RESTORE_ALL_FOR_FOLDER";
    protected static final String RESTORE_ALL_FOR_ENVIRONMENT_GROUP = "RESTORE_ALL_FOR_ENVIRONMENT_GROUP";
    
    protected static final String RESTORE_ALL_FOR_LCM = "RESTORE_ALL_FOR_LCM";
    protected static final String RESTORE_ALL_LIFE_CYCLE_BASED = "RESTORE_ALL_LIFE_CYCLE_BASED";
    protected static final String RESTORE_ALL_NON_LIFE_CYCLE_BASED = "RESTORE_ALL_NON_LIFE_CYCLE_BASED";
    
    protected static final String RESTORE_FOR_PROJECT_PROPERTY = "RESTORE_FOR_PROJECT_PROPERTY";
    
    /**
     * The key's value differs from the constant's name: lookups use the string
     * RESTORE_ALL_PROJECT_PROPERTIES_FOR_PROJECT.
     */
    protected static final String RESTORE_PROJECT_PROPERTIES = 
        "RESTORE_ALL_PROJECT_PROPERTIES_FOR_PROJECT";
    protected static final String INSERT_PROJECT_PROPERTY = "INSERT_PROJECT_PROPERTY";
    protected static final String DELETE_ALL_PROJECT_PROPERTIES = "DELETE_ALL_PROJECT_PROPERTIES";
    
    /**
     * Base select used by restoreAllWithFilter. The four keys below are fragments appended to it
     * to filter by name or description and to order by either one.
     */
    protected static final String PROJECT_SUMMARY = "PROJECT_SUMMARY";
    
    protected static final String PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_NAME =
            "PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_NAME";
    
    protected static final String PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_DESCRIPTION =
            "PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_DESCRIPTION";
    
    protected static final String PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_NAME =
            "PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_NAME";
    
    protected static final String PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_DESCRIPTION =
            "PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_DESCRIPTION";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(PersistentObject)
     */
    @Override
    public void insert(Project target) throws PersistenceException {
        // Values are read before the try, so a project with a null id fails with a
        // NullPointerException before any statement is prepared.
        Project project = target;
        long id = project.getId().longValue();
        long ver = project.getVer();
        String name = project.getName();
        String description = project.getDescription();
        
        PreparedStatement pstmt = null;
        
        try {
            String sql = getStatement("INSERT");
            // The project is marshalled to a stream before the statement is prepared; that stream
            // fills the last placeholder.
            InputStream inStream = getMarshaller(project).getStream(project);
            
            pstmt = getConnection().prepareStatement(sql);
            
            // Twelve placeholders are filled in a fixed order that must match the INSERT
            // statement: id, version, name, description, template flag, environment group,
            // life-cycle flag, life-cycle model, agent filter script, agent, folder, data stream.
            int col = 0;
            
            col++;
            pstmt.setLong(col, id);
            
            col++; 
            pstmt.setLong(col, ver);
            
            col++; 
            pstmt.setString(col, name);
            
            col++; 
            pstmt.setString(col, description);
            
            col++; 
            // Booleans are stored as 1 or 0, and restore reads them back through
            // DaoSqlHelper.readBoolean.
            pstmt.setInt(col, (target).isTemplate ? 1 : 0);
            
            col++; 
            // The handle field goes straight to the helper rather than being unwrapped here; the
            // same helper also takes the plain Long ids further down.
            DaoSqlHelper.setLong(pstmt, col, (target).envGroupHandle);
            
            col++;
            pstmt.setInt(col, project.isLifeCycleBased() ? 1 : 0);
            
            col++;
            DaoSqlHelper.setLong(pstmt, col, (target).lifeCycleModelHandle);

            // Both ids stay null unless the quiet period config is a QuietPeriodConfigChangeLog.
            // isInstance returns false for null, so a missing config or filter leaves both values
            // null.
            Long agentFilterScriptId = null;
            Long agentId = null;
            if (QuietPeriodConfigChangeLog.class.isInstance(project.getQuietPeriodConfig())) {
                QuietPeriodConfigChangeLog qp = (QuietPeriodConfigChangeLog) project.getQuietPeriodConfig();
                AgentFilter af = qp.getAgentFilter();
                // A scripted filter contributes its script's id, or null when no script is
                // attached.
                if (AgentFilterImplScripted.class.isInstance(af)) {
                    AgentFilterImplScripted afs = (AgentFilterImplScripted) qp.getAgentFilter();
                    agentFilterScriptId = afs.getAgentFilterScript() == null
                            ? null : afs.getAgentFilterScript().getId();
                }
                // A fixed filter contributes only its first agent's id: agents with ids 7 and 9
                // store 7, and an empty agent array leaves the value null. Any other filter type
                // sets neither id.
                if (AgentFilterImplFixed.class.isInstance(af)) {
                    AgentFilterImplFixed aff = (AgentFilterImplFixed) af;
                    if (aff.getAgents().length > 0) {
                        agentId = aff.getAgents()[0].getId();
                    }
                }
            }
            
            col++;
            DaoSqlHelper.setLong(pstmt, col, agentFilterScriptId);
            
            col++;
            DaoSqlHelper.setLong(pstmt, col, agentId);

            col++; 
            DaoSqlHelper.setLong(pstmt, col, (target).folderHandle);
            
            col++; 
            // The length passed is whatever available() reports for the marshalled stream.
            pstmt.setAsciiStream(col, inStream, inStream.available());
            
            pstmt.executeUpdate();
            
            // Properties are written only after the project row is inserted.
            // storeAllPropertiesForProject first deletes any rows for this id, then inserts each
            // entry of the array.
            storeAllPropertiesForProject(target.getId(),
                                         Arrays.asList(target.getPropertyArray()));
            // fixate is reached only after both the row and the properties are written, so a
            // failure above leaves it uncalled.
            target.propertyValueGroups.fixate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                "Error storing Project in database: " + e.getMessage());
            ex.initCause(e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // The statement is closed on every path, including after a rethrow.
            close(pstmt);
        }
    }
    
    /**
     * Runs the RESTORE_ALL_ACTIVE statement with no bind values and returns the array built by the
     * inherited helper.
     */
    public Project[] restoreAllActive() throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ACTIVE, Project[].class);
    }

    /**
     * Same pattern with no bind values. The status group, artifact set group and stamp style
     * finders below likewise pass their handle as the only bind value.
     */
    @Deprecated
    public Project[] restoreAllActiveTemplates() 
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ACTIVE_TEMPLATES, Project[].class);
    }
    
    /**
     * @param handle Status Group handle
     * @return Projects for the Status Group.
     * @throws PersistenceException
     */
    @Deprecated
    public Project[] restoreAllForStatusGroup(Handle handle) 
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_STATUS_GROUP, Project[].class, handle);
    }
    
    /**
     * @param handle Cleanup Policy handle
     * @return Projects using the Cleanup Policy specified.
     * @throws PersistenceException
     */
    public Project[] restoreAllForCleanupPolicy(Handle handle)
    throws PersistenceException {
        // The handle is the sole bind value; turning it into an id is left to the inherited
        // helper.
        return restoreAllForQuery(RESTORE_ALL_FOR_CLEANUP_POLICY, Project[].class, handle);
    }
    
    /**
     * @param handle ArtifactSetGroup handle
     * @return Projects using the ArtifactSetGroup specified.
     * @throws PersistenceException
     */
    @Deprecated
    public Project[] restoreAllForArtifactSetGroup(Handle handle)
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_ARTIFACT_SET_GROUP, Project[].class, handle);
    }
    
    @Deprecated
    public Project[] restoreAllForStampStyleGroup(Handle handle) 
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_STAMP_STYLE_GROUP, Project[].class, handle);
    }
    
    /**
     * Restore all Projects that are lifecycle based.
     * 
     * @return An array of all Projects that are lifecycle based.
     * @throws PersistenceException
     */
    public Project[] restoreAllLifeCycleBased() 
    throws PersistenceException {
        // Selects by the stored life-cycle flag, which insert binds as 1 or 0; update binds no
        // value for that column.
        return super.restoreAllForQuery(RESTORE_ALL_LIFE_CYCLE_BASED, Project[].class);
    }
    
    /**
     * Restore all Projects that are NOT lifecycle based.
     * 
     * @return An array of all Projects that are NOT lifecycle based.
     * @throws PersistenceException
     */
    public Project[] restoreAllNonLifeCycleBased() 
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_NON_LIFE_CYCLE_BASED, Project[].class);
    }
    
    /**
     * Searches for Projects with a Property that has a name and value equal to 
     * those specified.
     * 
     * @param name Property name
     * @param value Property value
     * @return Projects matching search.
     * @throws PersistenceException
     */
    public Project[] restoreForProjectProperty(String name, String value) 
    throws PersistenceException {
        // Name and value are bound in that order; how both are matched is up to the
        // RESTORE_FOR_PROJECT_PROPERTY statement.
        return super.restoreAllForQuery(RESTORE_FOR_PROJECT_PROPERTY, Project[].class, name, value);
    }
    
    /** 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Project restore(ResultSet rs) throws PersistenceException { 
        Project result = null; 
        try { 
            // Reads at most one row: the cursor is advanced once, and null is returned when no row
            // remains.
            if (rs.next()) { 
                long id = rs.getLong("ID"); 
                long version = rs.getLong("VERSION"); 
                String name = rs.getString("NAME"); 
                String description = rs.getString("DESCRIPTION");
                boolean isTemplate = DaoSqlHelper.readBoolean(rs, "TEMPLATE");
                // The column records inactivity, so its value is negated. A 1 in INACTIVE gives
                // isActive false, which matches update binding 0 for an active project.
                boolean isActive = !DaoSqlHelper.readBoolean(rs, "INACTIVE");
                boolean isLifeCycleBased = DaoSqlHelper.readBoolean(rs, "LIFE_CYCLE_BASED");
                // readHandle builds typed handles from the id columns, one each for the life-cycle
                // model, environment group and folder.
                Handle lifeCycleModelHandle = DaoSqlHelper.readHandle(rs, LifeCycleModel.class, "LIFE_CYCLE_MODEL_ID");
                Handle envGroupHandle = DaoSqlHelper.readHandle(rs, EnvironmentGroup.class, "ENVIRONMENT_GROUP_ID");
                Handle folderHandle = DaoSqlHelper.readHandle(rs, Folder.class, "FOLDER_ID");

                // The DATA column is deserialized first and the column values are assigned over
                // the result afterwards, so for these fields the columns take precedence over the
                // marshalled data.
                final Reader dr = rs.getCharacterStream("DATA");
                result = getMarshaller(Project.class).loadFrom(dr); 
                
                result.setId(id);
                result.setVer(version);
                result.name = name;
                result.description = description;
                result.isTemplate = isTemplate;
                result.lifeCycleModelHandle = lifeCycleModelHandle;
                result.envGroupHandle = envGroupHandle;
                result.folderHandle = folderHandle;
                result.isActive = isActive;
                result.isLifeCycleBased = isLifeCycleBased;
                
                // A fresh lazy set, with a delegate for this project's handle, replaces whatever
                // the marshaller produced. It is built only after every other field has been
                // assigned.
                result.propertyValueGroups = new LazyPersistentHashSet<>(
                    new PropertyValueGroupDelegate(Handle.valueOf(result)));
            } 
        } 
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) { 
            PersistenceException ex = new PersistenceException(
                "Error restoring project from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        } 
        return result;
    }

    public QueryResult<Project> restoreAllWithFilter(QueryFilter filter) 
    throws SQLException, PersistenceException {
        // Starts from the PROJECT_SUMMARY statement and appends fragments to it. Each filter value
        // is added to substitutions at the same point its fragment is appended, so the
        // placeholders line up with the values.
        String statement = getStatement(PROJECT_SUMMARY);
        ArrayList<String> substitutions = new ArrayList<String>();

        // build where clause
        for (String field : filter.getFilterFieldNames()) {
            // Only the first value of each filter field is used. Fields other than name and
            // description add neither a fragment nor a bind value.
            String filterValue = filter.getFilterValues(field).get(0);
            if ("name".equals(field)) {
                substitutions.add(filterValue);
                statement += getStatement(PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_NAME);
            }
            else if ("description".equals(field)) {
                substitutions.add(filterValue);
                statement += getStatement(PROJECT_SUMMARY_FOR_PROJ_FILTER_WF_DESCRIPTION);
            }
        }
        
        // build order by clause
        {
            String orderField = filter.getOrderField();
            // The sort direction is appended as plain text after the fragment. An order field
            // other than name or description adds no ordering text at all.
            String orderType = filter.isDescending() ? "DESC" : "ASC";
            
            if (orderField != null) {
                if ("name".equals(orderField)) {
                    statement += getStatement(PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_NAME) +
                                 " " + orderType;
                }
                else if ("description".equals(orderField)){
                    statement += getStatement(PROJECT_SUMMARY_FOR_PROJ_ORDER_WF_DESCRIPTION) +
                                 " " + orderType;
                }
            }
        }

        // The current user's id comes first, then the filter values; the shared query pages the
        // rows and counts them all.
        List<Object> params = new ArrayList<Object>();
        // Example: a name filter of foo with descending order by description gives PROJECT_SUMMARY
        // plus the name filter fragment plus the description order fragment plus " DESC", and
        // params are the user id followed by foo.
        params.add(user.getId());
        params.addAll(substitutions);
        return restoreQueryResultForQuery(statement, filter.getRowsPerPage(), filter.getPageNumber(), params);
    }

    /**
     * @see DaoSql#update(PersistentObject)
     */
    @Override
    public void update(Project target) throws PersistenceException {
        // A null target is rejected before its id or version is read.
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }
        
        long id = target.getId().longValue();
        String name = target.getName();
        String description = target.getDescription();
        
        // Optimistic versioning: the row is written with oldVer + 1, but only where its stored
        // version still equals oldVer. A project read at version 4 is written as version 5 only if
        // the row is still at 4.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        PreparedStatement pstmt = null;
        
        int updateCount = 0;
        
        try {
            InputStream inStream = getMarshaller(target).getStream(target);
            
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Fourteen placeholders are filled in a fixed order: new version, name, description,
            // template flag, environment group, life-cycle model, agent filter script, agent,
            // folder, data stream, inactive flag, then the condition values id, old version and
            // user id.
            int col = 0;
            
            col++;
            pstmt.setLong(col, newVer);

            col++; 
            pstmt.setString(col, name);
            
            col++; 
            pstmt.setString(col, description);
            
            col++; 
            pstmt.setInt(col, target.isTemplate ? 1 : 0);
            
            col++; 
            DaoSqlHelper.setLong(pstmt, col, target.envGroupHandle);
            
            col++; 
            DaoSqlHelper.setLong(pstmt, col, target.lifeCycleModelHandle);
            
            // Same agent filter extraction as in insert: the script id for a scripted filter, the
            // first agent's id for a fixed one, otherwise null.
            Long agentFilterScriptId = null;
            Long agentId = null;
            if (QuietPeriodConfigChangeLog.class.isInstance(target.getQuietPeriodConfig())) {
                QuietPeriodConfigChangeLog qp = (QuietPeriodConfigChangeLog) target.getQuietPeriodConfig();
                AgentFilter af = qp.getAgentFilter();
                if (AgentFilterImplScripted.class.isInstance(af)) {
                    AgentFilterImplScripted afs = (AgentFilterImplScripted) qp.getAgentFilter();
                    if (afs.getAgentFilterScript() != null) {
                        agentFilterScriptId = afs.getAgentFilterScript().getId();
                    }
                }
                if (AgentFilterImplFixed.class.isInstance(af)) {
                    AgentFilterImplFixed aff = (AgentFilterImplFixed) af;
                    if (aff.getAgents().length > 0) {
                        agentId = aff.getAgents()[0].getId();
                    }
                }
            }

            col++;
            DaoSqlHelper.setLong(pstmt, col, agentFilterScriptId);
            
            col++;
            DaoSqlHelper.setLong(pstmt, col, agentId);
            
            col++; 
            DaoSqlHelper.setLong(pstmt, col, target.folderHandle);
            
            col++; 
            pstmt.setAsciiStream(col, inStream, inStream.available());
            
            col++;
            // Stored as the inactive flag: 0 for an active project, 1 for an inactive one, which
            // is the negation restore undoes.
            pstmt.setLong(col, target.isActive() ? 0 : 1);
            
            col++; 
            pstmt.setLong(col, id);
            
            col++; 
            pstmt.setLong(col, oldVer);

            col++;
            // The current user's id is bound last, next to the id and version conditions.
            pstmt.setLong(col, user.getId());
            
            updateCount = pstmt.executeUpdate();
            
            // Zero rows means the id, the old version or the user condition did not match.
            // ConcurrentModificationException is thrown, and the target keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The new version is applied to the object only after a row was updated. The
            // properties are then rewritten and fixate is called, as in insert.
            target.setVer(newVer);
            storeAllPropertiesForProject(target.getId(),
                Arrays.asList(target.getPropertyArray()));
            target.propertyValueGroups.fixate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            // The wrapping message points the reader at permissions; runtime exceptions, including
            // any thrown above, bypass this wrapping.
            PersistenceException ex = new PersistenceException(
                "Error updating Project in database.  Please check your permissions: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(pstmt);
        }
    }
    
    @Override
    public void delete(Project target) throws PersistenceException {
        // Write permission is asserted before anything is removed.
        Authority.getInstance().assertPermission(target, "write");
        
        // An empty list makes deleteAllPropertiesForWorkflow issue only the delete statement, so
        // every property row for this project is removed before the project row itself.
        List<ProjectProperty> props = new ArrayList<ProjectProperty>();
        deleteAllPropertiesForWorkflow(target.getId(), props);
        
        super.delete(target);

        // The project's security resource, if one exists, is deleted last through the DAO that
        // Dao.getDao returns for it, cast to ResourceDaoSql.
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
        if (resource != null) {
            ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
            rds.delete(resource);
        }
    }
    
    public Project restoreForName(String name)
            throws PersistenceException {
        // Validate rejects null, empty and whitespace-only names with an IllegalArgumentException.
        // Whitespace around the name is trimmed before binding, so " Build " looks up "Build".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        // restoreSingleForQuery returns a single project for the key; restoreAllForName below runs
        // the same key but returns every matching row.
        return super.restoreSingleForQuery(RESTORE_FOR_NAME, name.trim());
    }
    
    public Project[] restoreAllForName(String name)
            throws PersistenceException {
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        return super.restoreAllForQuery(RESTORE_FOR_NAME, Project[].class, name.trim());
    }

    public Project[] restoreAllLikeName(String name)
            throws PersistenceException {
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        // The trimmed name is bound as given, with no wildcard added here, so how it matches
        // depends on the RESTORE_LIKE_NAME statement.
        return super.restoreAllForQuery(RESTORE_LIKE_NAME, Project[].class, name.trim());
    }
    

    public NamedHandle restoreNamedHandle(Long id) 
        throws PersistenceException {
        if (id == null) {
            throw new IllegalArgumentException("The parameter id must be non-null.");
        }
        
        // Only the name column is read; the result stays null when no row has this id.
        NamedHandle result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));
                stmt.setLong(1, id.longValue());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String name = rs.getString("NAME");
                    result = new NamedHandle(Project.class, id, name);
                }
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring object from database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }

    public NamedHandle[] restoreAllNamedHandles() 
         throws PersistenceException {
        NamedHandle[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_NAMED_HANDLES));
            // The current user's id is the only bind value. Rows are collected in result set
            // order, and no rows yields an empty array rather than null.
            stmt.setLong(1, user.getId());
            rs = stmt.executeQuery();
            List<NamedHandle> resultList = new ArrayList<NamedHandle>();
            while (rs.next()) {
                Long id = rs.getLong("ID");
                String name = rs.getString("NAME");
                resultList.add(new NamedHandle(Project.class, id, name));
            }
            result = new NamedHandle[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error restoring Projects from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
    
    /**
     * @param handle Folder handle
     * @return All Projects in Folder
     * @throws PersistenceException
     */
    public Project[] restoreAllForFolder(Handle handle)
    throws PersistenceException {
        // Two keys separate all projects in a folder from only the active ones; both take the
        // folder handle as the sole bind value.
        return restoreAllForQuery(RESTORE_ALL_FOR_FOLDER, Project[].class, handle);
    }
    
    /**
     * @param handle Folder handle
     * @return All active Projects in Folder
     * @throws PersistenceException
     */
    public Project[] restoreAllActiveForFolder(Handle handle)
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_ACTIVE_FOR_FOLDER, Project[].class, handle);
    }
    
    /**
     * @param handle EnvironmentGroup handle
     * @return All Projects using the EnvironmentGroup specified by the handle.
     * @throws PersistenceException
     */
    public Project[] restoreAllForEnvironmentGroup(Handle handle) 
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_ENVIRONMENT_GROUP, Project[].class, handle);
    }
    
    /**
     * @param handle LifeCycleModel handle
     * @return All Projects using the LifeCycleModel specified by the handle.
     * @throws PersistenceException
     */
    public Project[] restoreAllForLifeCycleModel(Handle handle)
    throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_LCM, Project[].class, handle);
    }
    
    /**
     * Uses a literal key rather than a constant; the handle is the only bind value.
     */
    public Project[] restoreAllForPlugin(Handle handle)
    throws PersistenceException {
        return restoreAllForQuery("RESTORE_ALL_FOR_PLUGIN", Project[].class, handle);
    }
    
    /**
     * Returns a list of all Project Properties for a Project.
     * 
     * @param project Project object (must have a valid id) to get properties for
     * @return List of all properties for Project
     * @throws PersistenceException
     */
    public List<ProjectProperty> restoreAllPropertiesForProject(Project project) 
    throws PersistenceException {
        // Both the project and its id are required, and the id is the only bind value.
        if (project == null) {
            throw new IllegalArgumentException("The parameter project must be non-null.");
        }
        if (project.getId() == null) {
            throw new IllegalArgumentException(
                "The parameter project must have a non-null id.");
        }
        
        List<ProjectProperty> result = new ArrayList<ProjectProperty>();
        long id = project.getId();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_PROJECT_PROPERTIES));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            
            ProjectProperty target = null;
            // read properties from result set
            while ((target = restoreProperty(rs)) != null) {
                target.setOwner(project);
                
                result.add(target);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                "Error retreiving Project Properties from database: "
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
        return result;
    }
    
    /** 
     * Returns a project property from the next row of the 
     * result set.  Returns null if at the end of the result set.
     * 
     * @param rs SQL ResultSet
     * @return Newly restored Property
     * @throws PersistenceException
     */
    public ProjectProperty restoreProperty(ResultSet rs) throws PersistenceException { 
        // A null result set is rejected. Each call consumes exactly one row.
        if (rs == null) {
            throw new IllegalArgumentException(
                "The parameter rs must be non-null.");
        }

        ProjectProperty result = null;
        
        try { 
            if (rs.next()) { 
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String value = rs.getString("VALUE"); 
                // Short values come from VALUE. When that column is null, the LONG_VALUE clob is
                // read instead, which matches the short/long split used when storing.
                if (value == null) {
                    value = DaoSqlHelper.readClobAsString(rs, "LONG_VALUE"); 
                }
                // Any nonzero integer counts as true for both flags.
                boolean passToBuilder = rs.getInt("PASS_TO_BUILDER") != 0;
                boolean secure = rs.getInt("SECURE") != 0;
                
                // set fields through class metadata
                ClassMetaData cmd = ClassMetaData.get(ProjectProperty.class);
                // Only the name goes through the constructor. The other fields are injected by
                // name through ClassMetaData, so these strings must match ProjectProperty's field
                // names.
                result = new ProjectProperty(name);
                cmd.injectFieldValue(result, "description", desc);
                cmd.injectFieldValue(result, "value", value);
                cmd.injectFieldValue(result, "passToBuilders", passToBuilder);
                cmd.injectFieldValue(result, "secure", secure);
            } 
            return result;
        } 
        catch (SQLException e) { 
            PersistenceException ex = new PersistenceException(
                "Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        } 
    }

    /**
     * Deletes all properties for a specified project
     * 
     * @param projectId Project id
     * @param propList Property list to clear
     * @throws PersistenceException
     */
    protected void deleteAllPropertiesForWorkflow(Long projectId, List<ProjectProperty> propList) 
    throws PersistenceException {
        // Both arguments are required. A null list would make storeAllPropertiesForProject skip
        // all work, whereas the list emptied below makes it delete every row. The caller's list is
        // emptied in place.
        if (projectId == null) {
            throw new IllegalArgumentException(
                "The parameter projectId must be non-null.");
        }
        if (propList == null) {
            throw new IllegalArgumentException(
                "The parameter propList must be non-null.");
        }
        
        // just clear from the list to be saved / deleted everything
        propList.clear();
        
        // pass through entire handling of storage and let it figure out
        // that it needs to delete
        storeAllPropertiesForProject(projectId, propList);
    }
    
    /** 
     * Store all Properties for a Project.
     * 
     * @param workflowId Project id 
     * @param propList properties to save
     * @throws PersistenceException
     */ 
    protected void storeAllPropertiesForProject(Long workflowId, 
                                                List<ProjectProperty> propList) 
    throws PersistenceException { 
        // assume that any properties not present in the list should be deleted
        if (propList != null) {
            // A null list leaves the stored properties untouched, and an empty list deletes them
            // all and inserts none. Otherwise every existing row is deleted first and each entry
            // is inserted, so the table ends up matching the list exactly.
            try {                
                // delete all of the old properties
                PreparedStatement stmt = 
                    getConnection().prepareStatement(
                        getStatement(DELETE_ALL_PROJECT_PROPERTIES));
                
                try {
                    // The delete statement is closed before the insert statement is prepared, even
                    // when the delete fails.
                    stmt.setLong(1, workflowId);
                    stmt.execute();
                }
                finally {
                    close(stmt);
                }
                
                // insert the new properties
                if (!propList.isEmpty()) {
                    // One prepared statement is reused for every entry, with one executeUpdate per
                    // property rather than a batch.
                    stmt = getConnection().prepareStatement(
                        getStatement(INSERT_PROJECT_PROPERTY));
                    
                    try {
                        for (ProjectProperty target : propList) {
                            int col = 0; 
                            
                            col++;
                            stmt.setLong(col, workflowId);
                            
                            col++;
                            stmt.setString(col, target.getName());
                            
                            col++;
                            stmt.setString(col, target.getDescription());
        
                            col++;
                            // The returned index is taken as the last column the value used, and
                            // the next increment moves past it. If the value fills columns 4 and 5
                            // and 5 is returned, pass-to-builders goes into 6 and secure into 7.
                            col = DaoSqlHelper.setShortAndLongValues(stmt, col, target.getValue());
                            
                            col++;
                            stmt.setInt(col, target.isPassToBuilders() ? 1 : 0);
                            
                            col++;
                            stmt.setInt(col, target.isSecure() ? 1 : 0);
                            
                            stmt.executeUpdate();
                        }
                    }
                    finally {
                        close(stmt);
                    }
                }
            }
            catch (SQLException e) {
                // Any SQLException from the delete or the inserts is wrapped in a
                // PersistenceException, logged, and rethrown.
                PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
        }
    }
}
