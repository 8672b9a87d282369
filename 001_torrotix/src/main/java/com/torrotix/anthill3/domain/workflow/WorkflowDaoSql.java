/*
 * Maps Workflow objects to and from SQL rows, along with their child rows for properties, lockable
 * resource references and server group links. Writes bind parameters in a fixed column order to
 * statements looked up by key through getStatement. Any state without its own column is serialized
 * by a marshaller into a DATA column, and the child rows are then rewritten while holding the
 * workflow's monitor. Reads go through restore(ResultSet), which advances one row per call and
 * returns null when the rows run out, so every list and paging method loops on it. Query methods
 * splice optional SQL fragments or token replacements into stored statements, then bind values in
 * the same order the fragments were added, with the current user bound alongside them.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.dashboard.OriginatingWorkflowSummary;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.CascadablePropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.script.priority.WorkflowPriorityScript;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.PersistentSet;

import java.io.InputStream;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Connection access, getStatement, getMarshaller, the close helpers and the user field used in the
 * queries all come from DaoSql; this class adds the Workflow-specific binding, reading and
 * filtering.
 */
public class WorkflowDaoSql
extends DaoSql<Workflow> {
    private static final Logger log =
        Logger.getLogger(WorkflowDaoSql.class.getName());

    /**
     * Keys passed to getStatement, each naming a query or update whose SQL text is not held in
     * this class.
     */
    private static final String RESTORE_ALL_ACTIVE =
        "RESTORE_ALL_ACTIVE";
    
    private static final String RESTORE_ALL_FOR_PROJECT =
        "RESTORE_ALL_FOR_PROJECT";
    
    private static final String RESTORE_ALL_ACTIVE_FOR_PROJECT =
        "RESTORE_ALL_ACTIVE_FOR_PROJECT";
    
    private static final String RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT =
        "RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT";
    
    private static final String RESTORE_ALL_EXECUTABLE_FOR_PROJECT =
        "RESTORE_ALL_EXECUTABLE_FOR_PROJECT";
    
    private static final String RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME =
        "RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME";
    
    private static final String RESTORE_FOR_WORKFLOW_PROPERTY =
            "RESTORE_FOR_WORKFLOW_PROPERTY";
    
    private static final String RESTORE_ALL_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS =
            "RESTORE_ALL_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS";
    
    private static final String RESTORE_ALL_NON_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS =
            "RESTORE_ALL_NON_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS";
    
    private static final String RESTORE_ALL_ORIGINATING_IN_ENV_FOR_ENV_GROUPS =
            "RESTORE_ALL_ORIGINATING_IN_ENV_FOR_ENV_GROUPS";
    
    private static final String RESTORE_ALL_NON_ORIGINATING_IN_ENV_FOR_ENV_GROUPS =
            "RESTORE_ALL_NON_ORIGINATING_IN_ENV_FOR_ENV_GROUPS";
    
    
    private static final String RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER =
            "RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER";
    
    private static final String RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID =
            "RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID";
    
    private static final String RESTORE_WORKFLOW_PROPERTIES =
        "RESTORE_ALL_WORKFLOW_PROPERTIES_FOR_WORKFLOW";
    
    private static final String INSERT_WORKFLOW_PROPERTY =
        "INSERT_WORKFLOW_PROPERTY";
    
    private static final String DELETE_ALL_WORKFLOW_PROPERTIES =
        "DELETE_ALL_WORKFLOW_PROPERTIES";
    
    
    private static final String RESTORE_LOCK_RES_REFS =
        "RESTORE_LOCK_RES_REFS";
    
    private static final String INSERT_LOCK_RES_REF =
        "INSERT_LOCK_RES_REF";
    
    private static final String DELETE_ALL_LOCK_RES_REFS =
        "DELETE_ALL_LOCK_RES_REFS";
    
    private static final String INSERT_SERVER_GROUP =
        "INSERT_SERVER_GROUP";
    
    private static final String DELETE_SERVER_GROUP =
        "DELETE_SERVER_GROUP";
    
    /**
     * Keys for the optional WHERE fragments that generateWorkflowFilter appends, in name, project,
     * description order, for the environment group queries.
     */
    private static final String WORKFLOW_NAME_FILTER =
    	"WORKFLOW_NAME_FILTER";
    
    private static final String WORKFLOW_DESC_FILTER =
    	"WORKFLOW_DESC_FILTER";
    
    private static final String WORKFLOW_PROJECT_FILTER =
    	"WORKFLOW_PROJECT_FILTER";
    
    
    /**
     * Literal placeholders replaced by plain text substitution in the stored SQL before it is
     * prepared, so whatever replaces them becomes part of the statement text rather than a bound
     * parameter.
     */
    private static final String ENV_GROUP_IDS_TOKEN =
            "@ENV_GROUP_IDS@";
    
    private static final String WORKFLOW_FILTER_TOKEN =
            "@WORKFLOW_FILTER@";
    
    /**
     * Base statement plus the filter and order fragments that
     * restoreForOriginatingWorkflowFilterAndProject appends to it one by one.
     */
    private static final String ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT =
        "ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME =
        "ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION =
        "ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP =
        "ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS =
        "ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STATUS";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME =
        "ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION =
        "ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP =
        "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS =
        "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS";
    
    private static final String ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE =
        "ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE";

    /**
     * Fixed paged query used by restoreAllOriginatingForProjectWithFilter; its placeholders are
     * bound positionally from the filter's field names.
     */
    private static final String FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME =
        "FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME";
    
    private static final String RESTORE_FOR_PROJECT_WITH_FILTER =
        "RESTORE_FOR_PROJECT_WITH_FILTER";
    
    /**
     * Binds the row in the column order the INSERT statement expects, then writes the child rows.
     * The permission check runs before any statement is prepared, so a caller without write
     * permission on the project changes nothing. Runtime exceptions pass through unchanged, while
     * checked ones are logged and wrapped in PersistenceException. The column order here differs
     * from update's, so the two statements must be edited separately.
     */
    @Override
    public void insert(Workflow target)
    throws PersistenceException {
        PreparedStatement stmt = null;
        
        long id = target.getId();
        long ver = target.getVer();
        
        try {
            int col = 0;
            
            Handle projectHandle = target.getProjectHandle();
            //test if user has write permission on the project.
            Authority.getInstance().assertPermission(projectHandle, "write");
            
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            // Booleans are stored as integers, 1 for true and 0 for false.
            stmt.setInt(col, target.isHidden() ? 1 : 0);
            
            Handle notificationSchemeHandle = target.getNotificationSchemeHandle();
            col++;
            DaoSqlHelper.setLong(stmt, col, notificationSchemeHandle);
            
            // Fields without a column of their own travel as a marshalled stream in one column;
            // the length handed to setAsciiStream is whatever available() reports for that stream.
            InputStream istream = getMarshaller(Workflow.class).getStream(target);
            col++;
            stmt.setAsciiStream(col, istream, istream.available());
            col++;
            DaoSqlHelper.setLong(stmt, col, projectHandle);
            
            col++;
            DaoSqlHelper.setLong(stmt, col, target.getWorkflowDefinitionHandle());
            col++;
            // The column records inactivity, so the flag is inverted: an active workflow writes 0,
            // and restore reads INACTIVE == 0 back as active.
            stmt.setInt(col, target.isActive() ? 0 : 1);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.priorityScriptHandle);
            col++;
            stmt.setInt(col, target.isExclusivelyLockingEnv() ? 1 : 0);

            stmt.executeUpdate();
            
            // Child rows are written while holding the workflow's monitor, so other code that
            // synchronizes on the same object cannot change the three collections mid-write.
            // Properties and lock references are replaced wholesale, while server group links are
            // applied as a delta of pending changes.
            synchronized (target) {
            	storeAllPropertiesForWorkflow(target.getId(), target.properties);
            	storeAllLockResRefsForWorkflow(target.getId(), target.lockResRefList);
            	storeAllServerGroupRefsForWorkflow(target.getId(), target.environmentSet);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error storing Workflow in database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(null, stmt);
        }
    }
    
    
    /**
     * Applies only the pending changes recorded in the set: each inserted element gets a link row,
     * each deleted element loses one, and existing links are left alone. A null set writes
     * nothing. fixate is reached only after both loops finish, so after a failure it is never
     * called. Every exception, runtime ones included, is wrapped in PersistenceException without
     * being logged, unlike the other store methods here.
     */
    private void storeAllServerGroupRefsForWorkflow(Long id, PersistentSet<ServerGroup> environmentSet) 
    throws PersistenceException {
    	if (environmentSet != null) {
        	Object[] newEntries = environmentSet.getInsertedArray();
        	Object[] deletedEntries = environmentSet.getDeletedArray();
        	
        	PreparedStatement stmt = null;
        	ServerGroup serverGroup = null;
        	try {
                //Insert
        		try {
        			// The insert statement is closed in its own finally before the delete
        			// statement is prepared into the same variable, so at most one of the two is
        			// open at a time.
        			stmt = getConnection().prepareStatement(getStatement(INSERT_SERVER_GROUP));
        			for (Object newEntry : newEntries) {
        				serverGroup = (ServerGroup) newEntry;
        				int col = 0;
        				
        				col++;
        				stmt.setLong(col, id);
        				col++;
        				stmt.setLong(col, serverGroup.getId());
        				stmt.executeUpdate();
        			}
        		}
        		finally {
        			close(stmt);
        		}
        		
        		//Delete
        		stmt = getConnection().prepareStatement(getStatement(DELETE_SERVER_GROUP));
        		for (Object deletedEntry : deletedEntries) {
        			serverGroup = (ServerGroup) deletedEntry;
        			int col = 0;
        			
        			col++;
        			stmt.setLong(col, id);
        			col++;
        			stmt.setLong(col, serverGroup.getId());
        			stmt.executeUpdate();
        		}				
        		
        		environmentSet.fixate();
        	}
        	catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }
        }
	}


    /**
     * Uses optimistic versioning: the new version is oldVer + 1, and the last parameters bound are
     * the id, the old version and the current user's id. If no row matches those conditions,
     * ConcurrentModificationException is thrown before any child row is touched. For example, a
     * workflow loaded at version 4 writes version 5 only while the stored row still matches
     * version 4.
     */
    @Override
    public void update(Workflow target)
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            Handle projectHandle = target.getProjectHandle();
            //test if user has write permission on the project.
            Authority.getInstance().assertPermission(projectHandle, "write");
            
            int col = 0;
            // Parameter order here is version, name, description, hidden, project, notification
            // scheme, definition, inactive flag, priority script, lock flag, DATA, and then the
            // id, old version and user id; it does not follow insert's order.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, target.getName());
            col++;
            stmt.setString(col, target.getDescription());
            col++;
            stmt.setInt(col, target.isHidden() ? 1 : 0);
            col++;
            DaoSqlHelper.setLong(stmt, col, projectHandle);
            
            Handle notificationSchemeHandle = target.getNotificationSchemeHandle();
            col++;
            DaoSqlHelper.setLong(stmt, col, notificationSchemeHandle);
            
            col++;
            DaoSqlHelper.setLong(stmt, col, target.getWorkflowDefinitionHandle());
            col++;
            stmt.setInt(col, target.isActive() ? 0 : 1);
            col++;
            DaoSqlHelper.setLong(stmt, col, target.priorityScriptHandle);
            col++;
            stmt.setInt(col, target.isExclusivelyLockingEnv() ? 1 : 0);
            
            
            InputStream istream = getMarshaller(Workflow.class).getStream(target);
            col++;
            stmt.setAsciiStream(col, istream, istream.available());
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            col++;
            stmt.setLong(col, user.getId());
           
            updateCount = stmt.executeUpdate();
            
            // The in-memory version advances as soon as the main row is updated, before the child
            // rows are written, so a later failure in a child store leaves the object at the new
            // version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            else {
                target.setVer(newVer);
            }
            
            synchronized (target) {
            	storeAllPropertiesForWorkflow(target.getId(), target.properties);
            	storeAllLockResRefsForWorkflow(target.getId(), target.lockResRefList);
            	storeAllServerGroupRefsForWorkflow(target.getId(), target.environmentSet);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception sqle) {
            PersistenceException ex = new PersistenceException("Error storing Workflow in database: " 
                    + sqle.getMessage(), sqle);
            log.error(ex.getMessage(), sqle);
            throw ex;
        }
        finally {
            close(null, stmt);
        }
    }
    
    /**
     * Consumes exactly one row per call, and a null result means the result set is exhausted,
     * which is the loop condition for every list method here. The object is first rebuilt from the
     * marshalled DATA column, and the column values then overwrite the matching fields, so the
     * dedicated columns win over whatever the stream holds. The cursor stays on the consumed row,
     * so callers can read extra columns from it afterwards.
     */
    @Override
    public Workflow restore(ResultSet rs)
    throws PersistenceException {
        Workflow result = null;
        
        try {
            if (rs.next()) {
                
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                boolean hidden = rs.getInt("HIDDEN") != 0;
                boolean isActive = rs.getInt("INACTIVE") == 0;
                Handle priorityScriptHandle = DaoSql.DaoSqlHelper.readHandle(rs, WorkflowPriorityScript.class, "PRIORITY_SCRIPT_ID");
                boolean lockEnv = rs.getInt("LOCK_ENV") != 0;
                
                Handle projectHandle = DaoSqlHelper.readHandle(rs, Project.class, "PROJECT_ID");
                Handle profileHandle = DaoSqlHelper.readHandle(rs, BuildProfile.class, "BUILD_PROFILE_ID");
                Handle workflowDefHandle = DaoSqlHelper.readHandle(rs, WorkflowDefinition.class, "WORKFLOW_DEFINITION_ID");
                Handle nsHandle = DaoSqlHelper.readHandle(rs, NotificationScheme.class, "NOTIFICATION_SCHEME_ID");
                
                // The reader is closed in the finally block even when unmarshalling throws.
                Reader dr = rs.getCharacterStream("DATA");
                
                try {
                    result = getMarshaller(Workflow.class).loadFrom(dr);
                }
                finally {
                    dr.close();
                }
                
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = description;
                result.hidden = hidden;
                result.isActive = isActive;
                result.priorityScriptHandle = priorityScriptHandle;
                result.exclusivelyLockingEnv = lockEnv;
                
                result.projectHandle = projectHandle;
                result.profileHandle = profileHandle;
                result.workflowDefHandle = workflowDefHandle;
                result.notificationSchemeHandle = nsHandle;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error restoring Workflow from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }

    /**
     * Delete the workflow and the persistent resource associated with it.
     */
    @Override
    public void delete(Workflow target)
    throws PersistenceException {
        // Delete all properties first
        storeAllPropertiesForWorkflow(target.getId(), new ArrayList<WorkflowProperty>());
        
        // Delete all referenced lockable resources next
        storeAllLockResRefsForWorkflow(target.getId(), new ArrayList<LockableResourceRef>());
        
        // The workflow row is removed only after the property and lock-resource rows have been
        // cleared by the empty lists above. Afterwards, the security resource for the workflow, if
        // one exists, is deleted through the DAO registered for it, which has to be a
        // ResourceDaoSql for the cast to succeed.
        super.delete(target);
        
        Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
        if (resource != null) {
            ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
            rds.delete(resource);
        }
    }
    
    /**
     * Like the other one-line restore methods, this hands a statement key and any parameters to
     * the inherited restoreAllForQuery, which returns an array of the given type.
     */
    public Workflow[] restoreAllActive()
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ACTIVE, Workflow[].class);
    }
    
    public Workflow[] restoreAllForProject(Handle handle)
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_PROJECT, Workflow[].class, handle);
    }
    
    /**
     * Returns one page of originating workflows plus the total row count. The SQL is fixed, so its
     * placeholders after the project id and user must match the filter's field names one for one,
     * in the order getFilterFieldNames yields them; only the first value of each field is bound.
     * The statement is scroll-insensitive and read-only so the cursor can jump to the page start
     * and later to the last row for the count.
     */
    public QueryResult<Workflow> restoreAllOriginatingForProjectWithFilter(
            Handle projectHandle, QueryFilter filter)
                throws PersistenceException {

        QueryResult<Workflow> result = new QueryResult<Workflow>();
        List<Workflow> resultList = new ArrayList<Workflow>();
        
        String sql = getStatement(FILTERED_AND_PAGED_ORIGINATING_WORKFLOWS_BY_NAME);
        if (log.isDebugEnabled()) {
            log.debug("Using sql " + sql);
        }
        
        try {
            PreparedStatement stmt = 
                getConnection().prepareStatement(sql, 
                                                 ResultSet.TYPE_SCROLL_INSENSITIVE, 
                                                 ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = null;
            
            try {
                int i = 0;
               
                i++;
                DaoSqlHelper.setLong(stmt, i, projectHandle.getId());
                if (log.isDebugEnabled()) {
                    log.debug("" + i + " = " + projectHandle.getId());
                }
                
                i++;
                DaoSqlHelper.setLong(stmt, i, user);
                if (log.isDebugEnabled()) {
                    log.debug("" + i + " = " + user);
                }
                
                for (String name : filter.getFilterFieldNames()) {
                    i++;
                    stmt.setString(i, filter.getFilterValues(name).get(0));
                    if (log.isDebugEnabled()) {
                        log.debug("" + i + " = " + filter.getFilterValues(name).get(0));
                    }
                }
                
                rs = stmt.executeQuery();
                // Fetch size follows the page size but is capped at 1000 rows; for example, 50
                // rows per page fetches 50, while 5000 per page fetches 1000.
                rs.setFetchSize(Math.min(filter.getRowsPerPage(), 1000));
                
                if (log.isDebugEnabled()) {
                    log.debug("Page number = " + filter.getPageNumber());
                    log.debug("Page row count = " + filter.getRowsPerPage());
                }
                
                // Rows are 1-based and restore calls next() before reading, so positioning on row
                // firstRow makes the first restored row firstRow + 1. For example, page 3 with 20
                // rows per page gives firstRow 40, and the page holds rows 41 to 60; page 1 gives
                // 0 and starts before the first row.
                int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
                if (log.isDebugEnabled()) {
                    log.debug("First row " + firstRow);
                }
                
                if (firstRow < 1) {
                    rs.beforeFirst();
                }
                else {
                    rs.absolute(firstRow);
                }
                
                // The loop stops early when restore returns null at the end of the data, so a
                // short last page is allowed; j ends as the number of rows added.
                int j = 0;
                for (j = 0; j < filter.getRowsPerPage(); j++) {
                    Workflow workflow = restore(rs);
                    if (workflow == null) {
                        break;
                    }
                    resultList.add(workflow);
                }
                
                if (log.isDebugEnabled()) {
                    log.debug("Added " + j + " rows");
                }
                
                // Moving to the last row makes getRow the total number of matches across all
                // pages; when the result is empty there is no current row and getRow yields 0.
                rs.last();
                
                if (log.isDebugEnabled()) {
                    log.debug("Last row " + rs.getRow());
                }
                
                result.setTotalRecords(rs.getRow());
                result.setResults(resultList);
            }
            finally {
                close(rs, stmt);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retrieving Workflows from database: " 
                    + e.getMessage(), e);
            throw ex;
        }

        return result;
    }
    
    public Workflow[] restoreAllActiveForProject(Handle handle)
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ACTIVE_FOR_PROJECT, Workflow[].class, handle);
    }
    
    public Workflow[] restoreAllOriginatingActiveForProject(Handle handle)
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_ORIGINATING_ACTIVE_FOR_PROJECT, Workflow[].class, handle);
    }
    
    /**
     * Works in two passes. The first query only collects the ids of the workflows executable for
     * the project and the current user. The second pass loads each id through the inherited
     * restore by id and skips ids for which that returns null. All ids are read before any
     * workflow is loaded.
     */
    public Workflow[] restoreAllExecutableForProject(Handle handle)
    throws PersistenceException {
        Workflow[] result = null;
        
        List<Workflow> resultList = new ArrayList<Workflow>();
        
        
        // Find the ids of the executable workflows for the project
        try {
            String sql = getStatement(RESTORE_ALL_EXECUTABLE_FOR_PROJECT);
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            ResultSet rs = null;
            
            try {
                int i = 1;
                
                DaoSqlHelper.setLong(stmt, i, handle.getId());
                i++;
                DaoSqlHelper.setLong(stmt, i, user);
                rs = stmt.executeQuery();
                List<Long> workflowIdList = new ArrayList<Long>();
                
                while (rs.next()) {
                    workflowIdList.add(DaoSqlHelper.readLong(rs, "ID"));
                }
                // Closing here releases the cursor and statement before the per-id restores issue
                // their own queries on the connection; the finally block closes them a second
                // time.
                close(rs, stmt);
                   
                // Add Workflows to the list
                for (Long workflowId : workflowIdList) {
                    Workflow workflow = restore(workflowId);
                    if (workflow != null) {
                        resultList.add(workflow);
                    }
                }
            }
            finally {
                close(rs, stmt);
            }
            
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retrieving Workflows from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        
        result = new Workflow[resultList.size()];
        result = resultList.toArray(result);
        
        return result;
    }
    
    /**
     * The argument is a Project, passed straight through as the first query parameter despite the
     * name projectHandle, followed by the workflow name.
     */
    public Workflow restoreForProjectAndWorkflowName(Project projectHandle, String workflowName)
    throws PersistenceException {
        return super.restoreSingleForQuery(RESTORE_FOR_PROJECT_AND_WORKFLOW_NAME, projectHandle, workflowName);
    }
    
    public Workflow[] restoreForWorkflowProperty(String name, String value)
    throws PersistenceException {
        // A null, empty or whitespace-only name fails Validate with IllegalArgumentException
        // before any query runs. The name is trimmed, but the value is passed as given, so
        // surrounding spaces in the value take part in the match.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        return super.restoreAllForQuery(RESTORE_FOR_WORKFLOW_PROPERTY, Workflow[].class, name.trim(), value);
    }

    /**
     * Builds the summaries query by appending one SQL fragment per recognised filter field, then
     * one optional ORDER fragment, to the base statement. String values are collected in the same
     * order the fragments are appended, so they bind after the project and user ids. Paging works
     * as in restoreAllOriginatingForProjectWithFilter. SQLException escapes this method unwrapped.
     */
    public QueryResult<OriginatingWorkflowSummary> restoreForOriginatingWorkflowFilterAndProject(Project project,
            QueryFilter filter)
        throws SQLException, PersistenceException {
        QueryResult<OriginatingWorkflowSummary> result = new QueryResult<OriginatingWorkflowSummary>();
        List<OriginatingWorkflowSummary> resultList = new ArrayList<OriginatingWorkflowSummary>();
        
        String statement = getStatement(ORIGINATING_WORKFLOW_SUMMARIES_FOR_PROJECT);
        ArrayList<String> substitutions = new ArrayList<String>();
        
        // Each field's first value is queued before its fragment is chosen; the status branch may
        // take it back off the end of the list.
        for (String field : filter.getFilterFieldNames()) {
            String filterValue = filter.getFilterValues(field).get(0);
            substitutions.add(filterValue);
        
            if ("name".equals(field)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_WF_NAME);
            }
            else if ("description".equals(field)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_WF_DESCRIPTION);
            }
            else if ("stamp".equals(field)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BL_STAMP);
            }
            else if ("status".equals(field)) {
                String sqlFragment;
                
                // A null or empty status means no status: the fragment's '= ?' becomes 'IS NULL',
                // and the value just queued is removed so the placeholder count still matches. For
                // example, status '' turns a condition of the form COL = ? into COL IS NULL with
                // nothing bound for it.
                if (StringUtils.isEmpty(filterValue)) {
                    sqlFragment = getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS).replace("= ?", "IS NULL");
                    substitutions.remove(substitutions.size() - 1);
                }
                else {
                    sqlFragment = getStatement(ORIG_WF_SUM_FOR_PROJ_FILTER_BW_STATUS);
                }
                
                statement += sqlFragment;
            }
        }
        
        // Each order fragment is followed by a space and ASC or DESC, so ordering by name
        // descending appends the name-order fragment plus ' DESC'. A null order field, or a name
        // other than the five handled, adds no ORDER fragment here.
        String orderField = filter.getOrderField();
        String orderType = (filter.isDescending() ? "DESC" : "ASC");
        if (orderField != null) {
            if ("name".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_WF_NAME) + " " + orderType;
            }
            else if ("description".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_WF_DESCRIPTION) + " " + orderType;
            }
            else if ("stamp".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STAMP) + " " + orderType;
            }
            else if ("status".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_STATUS) + " " + orderType;
            }
            else if ("date".equals(orderField)) {
                statement += getStatement(ORIG_WF_SUM_FOR_PROJ_ORDER_BL_END_DATE) + " " + orderType;
            }
        }
       
        // A scroll-insensitive, read-only cursor is required for the absolute positioning and the
        // final last() call below.
        PreparedStatement stmt = getConnection().prepareStatement(statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {
            int index = 0;
        
            index++;
            stmt.setLong(index, project.getId());
        
            index++;
            stmt.setLong(index, user.getId());
        
            for (String s : substitutions) {
                index++;
                stmt.setString(index, s);
            }

            rs = stmt.executeQuery();
            rs.setFetchSize(Math.min(filter.getRowsPerPage(), 1000));
        
            // Uses the same page arithmetic as above: page 2 with 25 rows gives firstRow 25, the
            // cursor lands on row 25, and the first summary comes from row 26. For page 1 the
            // fresh cursor already sits before the first row, so no move is made.
            int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
            if (firstRow > 0) {
                int row = firstRow;
                if (row < 1) {
                    rs.beforeFirst();
                }
                else {
                    rs.absolute(row);
                }
            }
        
            for (int i = 0; i < filter.getRowsPerPage(); i++) {
                // restore leaves the cursor on the row it consumed, so the BL_ columns below are
                // read from the same row as the workflow.
                Workflow workflow = restore(rs);
                if (workflow == null) {
                    break;
                }
            
                OriginatingWorkflowSummary summary = new OriginatingWorkflowSummary();
                summary.setWorkflow(workflow);
            
                summary.setBuildLifeId(rs.getLong("BL_ID"));
                summary.setLatestStampValue(rs.getString("BL_STAMP"));
                WorkflowStatusEnum status = WorkflowStatusEnum.getEnum(rs.getString("BL_STATUS"));
                summary.setBuildLifeStatus(status);
                summary.setEndDate(rs.getDate("BL_END_DATE"));
            
                resultList.add(summary);
            }
        
            // As in the other paged method, jumping to the last row turns getRow into the total
            // match count reported with the page.
            rs.last();
            result.setTotalRecords(rs.getRow());
            result.setResults(resultList);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Composes the WHERE extension as a list of conditions joined with AND, plus a parallel params
     * list whose order must match the placeholders. The project handle and user come first, then
     * any name pattern, then two values per property filter. Paging and counting are left to the
     * inherited restoreQueryResultForQuery.
     */
    public QueryResult<Workflow> restoreForProjectWithFilter(
            Handle projectHandle, WorkflowQueryFilter filter)
        throws PersistenceException {

        String statement = getStatement(RESTORE_FOR_PROJECT_WITH_FILTER);
        
        List<Object> params = new ArrayList<Object>();
        params.add(projectHandle);
        params.add(user);
        
        List<String> wfFilters = new ArrayList<String>();
        
        // Each filter enum value maps to one condition or to none. Any value not handled here,
        // null included, raises IllegalArgumentException, so it never falls through to an
        // unfiltered query.
        if (filter.getActiveFilter() == WorkflowQueryFilter.ActiveFilter.ONLY_ACTIVE) {
            wfFilters.add("W.INACTIVE = 0");
        }
        else if (filter.getActiveFilter() == WorkflowQueryFilter.ActiveFilter.ONLY_INACTIVE) {
            wfFilters.add("W.INACTIVE != 0");
        }
        else if (filter.getActiveFilter() == WorkflowQueryFilter.ActiveFilter.ALL) {
            // pass
        }
        else {
            throw new IllegalArgumentException("Can not handle ActiveFilter of " 
                    + filter.getActiveFilter());
        }
        
        // Originating and secondary workflows are told apart by whether the joined BP.ID is
        // present.
        if (filter.getTypeFilter() == WorkflowQueryFilter.TypeFilter.ORIGINATING) {
            wfFilters.add("BP.ID IS NOT NULL");
        }
        else if (filter.getTypeFilter() == WorkflowQueryFilter.TypeFilter.SECONDARY) {
            wfFilters.add("BP.ID IS NULL");
        }
        else if (filter.getTypeFilter() == WorkflowQueryFilter.TypeFilter.ANY) {
            // pass
        }
        else {
            throw new IllegalArgumentException("Can not handle TypeFilter of " 
                    + filter.getTypeFilter());
        }
        
        // An empty pattern or a bare '*' adds no name condition. Otherwise the pattern is
        // lowercased and compared against LOWER(W.NAME), so matching ignores case; the LIKE text
        // comes from getSqlLikePatternForUserPattern, with '!' as the escape character.
        if (StringUtils.isNotEmpty(filter.getNamePattern())
                && !StringUtils.equals("*", filter.getNamePattern())) {
            String namePattern = filter.getNamePattern().toLowerCase();
            wfFilters.add("LOWER(W.NAME) LIKE ? ESCAPE '!'");
            params.add(getSqlLikePatternForUserPattern(namePattern));
        }
       
        // Each property filter repeats the PROPS_WHERE fragment and binds the property name and
        // then its value, so n property filters add n conditions and 2n parameters.
        if (!filter.getPropertyFilters().isEmpty()) {
            String propWhereSql = getStatement("PROPS_WHERE");
            for (Map.Entry<String, 
                           WorkflowQueryFilter.PropertyFilterValue> entry : filter.getPropertyFilters().entrySet()) {
                wfFilters.add(propWhereSql);
                params.add(entry.getKey());
                params.add(entry.getValue().getValue());
            }
        }
        
        // For example, ONLY_ACTIVE, ORIGINATING and name 'ab' give ' AND W.INACTIVE = 0 AND BP.ID
        // IS NOT NULL AND LOWER(W.NAME) LIKE ? ESCAPE '!'' with three parameters. With no
        // conditions, the token is replaced by an empty string.
        String filterSql = StringUtils.join(wfFilters, " AND ");
        if (StringUtils.isNotEmpty(filterSql)) {
            filterSql = " AND " + filterSql;
        }
        
        statement = statement.replace("@WORKFLOW_FILTER@", filterSql);
        
        return restoreQueryResultForQuery(statement, 
                                          filter.getRowsPerPage(), 
                                          filter.getPageNumber(), 
                                          params);
    }
    
    /**
     * Shared by the four environment group queries. Tokens in the stored statement are replaced
     * textually before preparing, so their values are SQL text rather than bound parameters. The
     * bound parameters are the server group id, then each non-blank filter pattern in the order
     * name, project, description, then the user id. generateWorkflowFilter appends its fragments
     * in that same order, which keeps placeholders and values aligned.
     */
    protected Workflow[] restoreAllForQueryReplaceTokens(String statementName, ServerGroup serverGroup, Map<String, String> tokenName2Value, String nameFilter, String projectFilter, String desciptionFilter) 
            throws PersistenceException {
    	Workflow[] result = null;
        
        List<Workflow> resultList = new ArrayList<Workflow>();
        
        // Non-blank filters are lowercased and blank ones are kept as given; each is then turned
        // into a LIKE pattern. The binding below tests the converted patterns for blankness, while
        // generateWorkflowFilter tests the raw filters, so both checks have to agree for any given
        // input.
        String fixedNameFilter = StringUtils.isNotBlank(nameFilter) ? nameFilter.toLowerCase() : nameFilter;
        String fixedProjectFilter = StringUtils.isNotBlank(projectFilter) ? projectFilter.toLowerCase() : projectFilter;
        String fixedDescriptionFilter = StringUtils.isNotBlank(desciptionFilter) ? desciptionFilter.toLowerCase() : desciptionFilter;
        
        fixedNameFilter = getSqlLikePatternForUserPattern(fixedNameFilter);
        fixedProjectFilter = getSqlLikePatternForUserPattern(fixedProjectFilter);
        fixedDescriptionFilter = getSqlLikePatternForUserPattern(fixedDescriptionFilter);
        
        try {
            String statementStr = getStatement(statementName);
            
            for (Map.Entry<String, String> entry : tokenName2Value.entrySet()) {
            	statementStr = statementStr.replace(entry.getKey(), entry.getValue());
            }
            
            // The statement is prepared only after every token has been replaced; a token left in
            // the text would reach the database unchanged.
            PreparedStatement stmt = getConnection().prepareStatement(statementStr);
            
            try {
                int col = 0;
                
                col++;
                stmt.setLong(col, serverGroup.getId());
                
                if (StringUtils.isNotBlank(fixedNameFilter)) {
                    col++;
                    stmt.setString(col, fixedNameFilter);
                }
                
                if (StringUtils.isNotBlank(fixedProjectFilter)) {
                    col++;
                    stmt.setString(col, fixedProjectFilter);
                }
                
                if (StringUtils.isNotBlank(fixedDescriptionFilter)) {
                    col++;
                    stmt.setString(col, fixedDescriptionFilter);
                }
                
                col++;
                stmt.setLong(col, user.getId());
                
                ResultSet rs = stmt.executeQuery();
                
                try {
                    Workflow target = null;
                    
                    // Reads until restore reports the end with null, adding every row.
                    while ((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(stmt);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retrieving Workflows from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        result = new Workflow[resultList.size()];
        result = resultList.toArray(result);
        
        return result;
	}
    
    /**
     * The four environment group variants differ only in the statement key. Each fills the
     * ENV_GROUP_IDS token with the text from generateIdListStr and the WORKFLOW_FILTER token from
     * generateWorkflowFilter. The same three filters are passed on for binding, so fragments and
     * values line up.
     */
    public Workflow[] restoreAllNonOriginatingWorkflowsForEnvGroupsNotInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups, String nameFilter, String projectFilter, String descriptionFilter) 
            throws PersistenceException {
    	Map<String, String> token2ValueMap = new HashMap<String, String>();
    	
    	String idListStr = generateIdListStr(environmentGroups);
    	token2ValueMap.put(ENV_GROUP_IDS_TOKEN, idListStr);
    	
    	String workflowFilter = generateWorkflowFilter(nameFilter, projectFilter, descriptionFilter);
    	token2ValueMap.put(WORKFLOW_FILTER_TOKEN, workflowFilter);
    	
        return restoreAllForQueryReplaceTokens(RESTORE_ALL_NON_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS, serverGroup, token2ValueMap, nameFilter, projectFilter, descriptionFilter);
    }

    public Workflow[] restoreAllOriginatingWorkflowsForEnvGroupsNotInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups, String nameFilter, String projectFilter, String descriptionFilter) 
        throws PersistenceException {
    	Map<String, String> token2ValueMap = new HashMap<String, String>();
    	
    	String idListStr = generateIdListStr(environmentGroups);
    	token2ValueMap.put(ENV_GROUP_IDS_TOKEN, idListStr);
    	
    	String workflowFilter = generateWorkflowFilter(nameFilter, projectFilter, descriptionFilter);
    	token2ValueMap.put(WORKFLOW_FILTER_TOKEN, workflowFilter);
    	
        return restoreAllForQueryReplaceTokens(RESTORE_ALL_ORIGINATING_NOT_IN_ENV_FOR_ENV_GROUPS, serverGroup, token2ValueMap, nameFilter, projectFilter, descriptionFilter);
    }

    public Workflow[] restoreAllNonOriginatingWorkflowsForEnvGroupsInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups, String nameFilter, String projectFilter, String descriptionFilter) 
            throws PersistenceException {
    	Map<String, String> token2ValueMap = new HashMap<String, String>();
    	
    	String idListStr = generateIdListStr(environmentGroups);
    	token2ValueMap.put(ENV_GROUP_IDS_TOKEN, idListStr);
    	
    	String workflowFilter = generateWorkflowFilter(nameFilter, projectFilter, descriptionFilter);
    	token2ValueMap.put(WORKFLOW_FILTER_TOKEN, workflowFilter);
    	
    	return restoreAllForQueryReplaceTokens(RESTORE_ALL_NON_ORIGINATING_IN_ENV_FOR_ENV_GROUPS, serverGroup, token2ValueMap, nameFilter, projectFilter, descriptionFilter);
    }
    
    public Workflow[] restoreAllOriginatingWorkflowsForEnvGroupsInEnvironment(ServerGroup serverGroup, List<EnvironmentGroup> environmentGroups, String nameFilter, String projectFilter, String descriptionFilter) 
        throws PersistenceException {
        Map<String, String> token2ValueMap = new HashMap<String, String>();
        
        String idListStr = generateIdListStr(environmentGroups);
        token2ValueMap.put(ENV_GROUP_IDS_TOKEN, idListStr);
        
        String workflowFilter = generateWorkflowFilter(nameFilter, projectFilter, descriptionFilter);
        token2ValueMap.put(WORKFLOW_FILTER_TOKEN, workflowFilter);
        
        return restoreAllForQueryReplaceTokens(RESTORE_ALL_ORIGINATING_IN_ENV_FOR_ENV_GROUPS, serverGroup, token2ValueMap, nameFilter, projectFilter, descriptionFilter);
    }
    

    /**
     * Lists the preflight originals available to the current user as named handles, without
     * loading full workflows. Columns are read by position: workflow id, workflow name, project
     * name. The display name joins them as 'project: workflow', so project Web and workflow Build
     * give 'Web: Build'.
     */
    public NamedHandle[] restoreExecutablePreflightOriginalWorkflowNamedHandles() throws PersistenceException {
    	List<NamedHandle> temp = new ArrayList<NamedHandle>();
    	
    	try {
    		String sql = getStatement(RESTORE_PREFLIGHT_ORIGINAL_WORKFLOWS_FOR_USER);
            PreparedStatement stmt = getConnection().prepareStatement(sql);
            ResultSet rs = null;
            
            try {
                DaoSqlHelper.setLong(stmt, 1, user);
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                	Long workflowId = rs.getLong(1);
                	String workflowName = rs.getString(2);
                	String projectName = rs.getString(3);
                	
                	NamedHandle handle = new NamedHandle(Workflow.class, workflowId, projectName + ": " + workflowName);
                	temp.add(handle);
                }
            }
            finally {
                close(rs, stmt);
            }
    	}
    	catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retrieving Workflows from database: " 
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    	
        NamedHandle[] result = temp.toArray(new NamedHandle[0]);
        
        return result;
	}

    /**
     * Returns the first workflow the preflight-copy query yields for the original id, or null when
     * it yields none.
     */
    public Workflow restorePreflightWorkflowForOriginalId(Long originalWorkflowId) throws PersistenceException {
    	Workflow result = null;
    	
    	Workflow[] workflows =  super.restoreFirstResultsForQuery(RESTORE_PREFLIGHT_COPY_FOR_ORIGINAL_ID, Workflow[].class, 1, originalWorkflowId);
    	
    	if (workflows.length > 0) {
    		result = workflows[0];
    	}
    	
		return result;
	}

    
    /**
     * Each non-blank filter contributes its stored fragment preceded by a space, in the order
     * name, project, description, which matches the binding order in
     * restoreAllForQueryReplaceTokens. With only name and description set, the result is ' <name
     * fragment> <description fragment>'; with none set, it is an empty string, which removes the
     * token entirely.
     */
    protected String generateWorkflowFilter(String nameFilter, String projectFilter, String descriptionFilter) {
    	StringBuilder stringBuilder = new StringBuilder();
    	
    	if (StringUtils.isNotBlank(nameFilter)) {
    		stringBuilder.append((" " + getStatement(WORKFLOW_NAME_FILTER)));
    	}
    	
    	if (StringUtils.isNotBlank(projectFilter)) {
    		stringBuilder.append((" " + getStatement(WORKFLOW_PROJECT_FILTER)));
    	}
    	
    	if (StringUtils.isNotBlank(descriptionFilter)) {
    		stringBuilder.append((" " + getStatement(WORKFLOW_DESC_FILTER)));
    	}
    	
    	return stringBuilder.toString();
    }
    

    /**
     * Loads the workflow's property rows in the order the query returns them, calling
     * restoreProperty until it reports the end with null. A workflow without properties yields an
     * empty list.
     */
    public List<WorkflowProperty> restoreAllPropertiesForWorkflow(Workflow workflow)
    throws PersistenceException {
    	List<WorkflowProperty> result = new ArrayList<WorkflowProperty>();
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_PROPERTIES));
            
            try {
	            stmt.setLong(1, workflow.getId());
	            ResultSet rs = stmt.executeQuery();
	            
	            try {
	                WorkflowProperty target = null;
	                
	                while ((target = restoreProperty(rs)) != null) {
	                    result.add(target);
	                }
	            }
	            finally {
	                close(rs);
	            }
            }
            finally {
            	close(stmt);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retrieving Workflow Properties from database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }

    /**
     * @param rs ResultSet
     * @return A restored WorkflowProperty
     * 
     * @throws PersistenceException if an error occurs
     */
    public WorkflowProperty restoreProperty(ResultSet rs)
    throws PersistenceException {
        WorkflowProperty result = null;
        
        try {
            // Like restore, this advances one row per call and returns null once the rows run out.
            if (rs.next()) {
                boolean userOverride = rs.getInt("USER_OVERRIDE") != 0;
                boolean required = rs.getInt("REQUIRED") != 0;                
    	        String name = rs.getString("NAME");
    	        String description = rs.getString("DESCRIPTION");
    	        String label = rs.getString("LABEL");
    	        // requiredByDefinition is true whenever IS_REQUIRED_FOR_DEF holds any non-null
    	        // value; the column's content is not inspected.
    	        boolean requiredByDefinition = rs.getString("IS_REQUIRED_FOR_DEF")!= null;
    	        
    	        boolean cascaded = DaoSqlHelper.readBoolean(rs,"CASCADED_FLAG");
    	        
    	        boolean secure = DaoSqlHelper.readBoolean(rs,"SECURE");
    	        
    	        // The short VALUE column is read first through the secure-string reader. When it
    	        // is null, the value comes from the LONG_VALUE CLOB, the counterpart of
    	        // setShortAndLongValues on the store side.
    	        String value = DaoSqlHelper.readSecureString(rs,"VALUE");
    	        
    	        if (value == null) {
    	        	value = DaoSqlHelper.readClobAsString(rs,"LONG_VALUE");
    	        }
    	        
    	        PropertyValue propertyValue = new CascadablePropertyValue(value, secure,cascaded);
    	
                Reader dr = rs.getCharacterStream("DATA");
                
                try {
                    // The marshalled DATA supplies everything that has no column of its own,
                    // including the type and allowed values checked below.
                    result = getMarshaller(WorkflowProperty.class)
                        .loadFrom(dr);
                    
                    // Force the property type to select if there are allowed values
                    // and it isn't a select or multi-select
                    if (result.getAllowedValues() != null 
                            && result.getAllowedValues().length > 0
                            && !WorkflowPropertyTypeEnum.SELECT.equals(result.getType())
                            && !WorkflowPropertyTypeEnum.MULTI_SELECT.equals(result.getType())) {
                        result.type = WorkflowPropertyTypeEnum.SELECT;
                    }
                }
                finally {
                    dr.close();
                }
                
                // name, description, value and secure are written through the persistence field
                // metadata rather than by direct assignment. The value and secure flag come from
                // the CascadablePropertyValue built above, and all of these column values
                // overwrite whatever the DATA stream set.
                ClassMetaData cmd = ClassMetaData.get(WorkflowProperty.class);
                FieldMetaData fmd = null;
                
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, description);
                fmd = cmd.getFieldMetaData("value");
                fmd.injectValue(result, propertyValue.getValue());
                fmd = cmd.getFieldMetaData("secure");
                fmd.injectValue(result, Boolean.valueOf(propertyValue.isSecure()));
                
                result.cascaded = cascaded;
                result.label = label;
                result.userOverride = userOverride;
                result.required = required;
                result.requiredByDefinition = requiredByDefinition;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        return result;
    }
    
    
    /**
     * Replaces a workflow's properties wholesale: all existing rows are deleted, then each list
     * element is inserted. A null list leaves the table untouched, while an empty list deletes
     * every property and inserts nothing, which is how delete clears them.
     */
    private void storeAllPropertiesForWorkflow(Long workflowId, List<WorkflowProperty> propList)
    throws PersistenceException {
        if (propList != null) {
            PreparedStatement stmt = null;
            
            log.trace("propList:" + propList.size());
            try {
            	stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_WORKFLOW_PROPERTIES));
                stmt.setLong(1, workflowId);
                stmt.execute();
            	
                close(null, stmt);
                
                stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_PROPERTY));
	            
	            for (int i =0; i < propList.size(); i++) {
	                WorkflowProperty target = propList.get(i);
	                
	                log.debug("inserting:" + target.getName());
	                
	                int col  = 0;
	                
	                col++;
	                stmt.setLong(col, workflowId);
	                col++;
	                // The position comes from indexOf, which goes by equals: two equal properties
	                // in one list both store the first one's index, whereas distinct elements get
	                // 0, 1, 2 and so on.
	                stmt.setInt(col, propList.indexOf(target));
	                col++;
	                stmt.setString(col, target.getName());
	                col++;
	                stmt.setString(col, target.getDescription());
	                
	                // Secure values are encrypted before binding, so the value columns hold the
	                // encrypted text; other values are stored exactly as getStoredValue returns
	                // them.
	                String value = target.getPropertyValue().getStoredValue();
	                if (target.getPropertyValue().isSecure()) {
	                    value = CryptStringUtil.encrypt(value);
	                }
	                
	                col++;
	                // setShortAndLongValues may bind more than one parameter and returns the index
	                // it stopped at, so the following col++ continues after it.
	                col = DaoSqlHelper.setShortAndLongValues(stmt, col, value);
	
	                col++;
	                stmt.setInt(col, target.getPropertyValue().isSecure() ? 1 : 0);

	                col++;
	                stmt.setString(col, target.getLabel());
	                col++;
	                stmt.setInt(col, target.isUserMayOverride() ? 1 : 0);

	                col++;
	                stmt.setInt(col, target.isRequired() ? 1 : 0);
 
	                col++;
	                stmt.setInt(col, target.isCascaded() ? 1 : 0);

	                
	                // The property's remaining state is marshalled into the last column, with its
	                // length taken from available() as in insert.
	                InputStream xmlStream = getMarshaller(WorkflowProperty.class)
                        .getStream(target);
	                col++;
	                stmt.setAsciiStream(col, xmlStream, xmlStream.available());
	                stmt.executeUpdate();
	            }
	            
	            close(null, stmt);
            }
	        catch (RuntimeException e) {
	            throw e;
	        }
	        catch (Exception e) {
	            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
	            log.error(ex.getMessage(), e);
	            throw ex;
	        }
            finally {
            	close(null, stmt);
            }
        }
    }

    /**
     * Restores all Lockable Resources for a given Workflow
     * 
     * @param workflow the Workflow
     * 
     * @throws PersistenceException if an error occurs reading from the database
     */
    public List<LockableResourceRef> restoreAllLockResRefsForWorkflow(Workflow workflow)
    throws PersistenceException {
    	List<LockableResourceRef> result = new ArrayList<LockableResourceRef>();
        long id = workflow.getId();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_LOCK_RES_REFS));
            
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            
            // Columns are read by position: exclusive flag, script text, lockable resource id. A
            // row with script text becomes a script-based reference and its id is ignored;
            // otherwise a handle to the LockableResource with that id is built.
            while (rs.next()) {
            	int col = 0;
                
            	col++;
                boolean exclusive = rs.getInt(col) != 0;
                col++;
                String script = rs.getString(col);
                col++;
                long lockResId = rs.getLong(col);
                
                LockableResourceRef lockResRef = null;
                
                if (script != null) {
                    lockResRef = new LockableResourceRef(script);
                }
                else {
                    Handle lockResHandle = new Handle(LockableResource.class, Long.valueOf(lockResId));
                    lockResRef = new LockableResourceRef(lockResHandle);
                }
                
                lockResRef.setExclusive(exclusive);
                result.add(lockResRef);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error retreiving Workflow Lockable Resources from database: " 
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(null,  stmt);
        }
        
        return result;
    }

    /**
     * Given a workflowId and a list of LockableResourceRefs for that workflow,
     * this method stores each LockableResourceRef into the database for the 
     * Workflow.
     * 
     * @param workflowId Long
     * @param lockResRefList List<LockableResourceRef>
     * @throws PersistenceException
     */
    private void storeAllLockResRefsForWorkflow(Long workflowId, List<LockableResourceRef> lockResRefList)
    throws PersistenceException {
        // A null list leaves the rows as they are. Any other list, empty included, first deletes
        // all of the workflow's references and then inserts the list, so the stored references end
        // up matching the list.
        if (lockResRefList != null) {
            PreparedStatement stmt = null;
            
            try {
            	stmt = getConnection().prepareStatement(getStatement(DELETE_ALL_LOCK_RES_REFS));
                stmt.setLong(1, workflowId);
                stmt.execute();
                
                close(null, stmt);
                stmt = getConnection().prepareStatement(getStatement(INSERT_LOCK_RES_REF));
                
                // index is a plain counter, so references are stored at positions 0, 1, 2 in list
                // order, whatever their contents.
                int index = 0;
                for (LockableResourceRef lockResRef : lockResRefList) {
                    int col = 0;
                    
                    col++;
                    stmt.setLong(col, workflowId);
                    col++;
                    stmt.setInt(col, index);
                    col++;
                    stmt.setInt(col, lockResRef.isExclusive() ? 1 : 0);
                    col++;
                    stmt.setString(col, lockResRef.getScript());
                    // The script column is bound in every case, possibly to null. A reference
                    // without a handle stores SQL NULL of type BIGINT in the id column.
                    if (lockResRef.lockResHandle != null) {
                        col++;
                        stmt.setLong(col, lockResRef.lockResHandle.getId());
                    }
                    else {
                        col++;
                        stmt.setNull(col, Types.BIGINT);
                    }
                    stmt.executeUpdate();
                    
                    index++;
                }
                
                close(null, stmt);
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(null, stmt);
            }
        }
    }
}
