/*
 * Stores, reloads and deletes workflow definitions through SQL statements looked up by key.
 * Insert, update and delete each check write permission first, then run the main row statement,
 * then rewrite the definition's property-name rows. Property names are replaced by deleting them
 * all and inserting the current list. Restoring a row runs a second query for its property names
 * on the same connection. Reading the job-config graph builds one vertex per job config from the
 * factory, then adds arcs from edge rows whose two ends are both known.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.commons.dag.TableDisplayableGraph;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * Maps WorkflowDefinition objects to rows. The connection, the statement lookup, the current user
 * and the query helpers come from DaoSql.
 */
public class WorkflowDefinitionDaoSql extends DaoSql<WorkflowDefinition> {

    private static final Logger log = Logger.getLogger(WorkflowDefinitionDaoSql.class.getName());

    /**
     * These constants are keys passed to getStatement or restoreAllForQuery, not SQL text, so each
     * must match a statement the base class can resolve.
     */
    private static final String RESTORE_ALL_LIBRARY =
        "RESTORE_ALL_LIBRARY";

    private static final String RESTORE_ALL_LIBRARY_FOR_FOLDER =
        "RESTORE_ALL_LIBRARY_FOR_FOLDER";

    private static final String RESTORE_ALL_LIBRARY_FOR_LCM =
        "RESTORE_ALL_LIBRARY_FOR_LCM";

    private static final String RESTORE_LIBRARY_FOR_NAME =
        "RESTORE_LIBRARY_FOR_NAME";

    private static final String GET_PROJECT_NAMES_USING_WORKFLOW_DEFINITION =
        "GET_PROJECT_NAMES_USING_WORKFLOW_DEFINITION";

    private static final String RESTORE_WORKFLOW_DEFINITION_EDGE =
        "RESTORE_WORKFLOW_DEFINITION_EDGE";

    private static final String RESTORE_PROPERTY_NAMES = "RESTORE_PROPERTY_NAMES";
    private static final String INSERT_PROPERTY_NAME = "INSERT_PROPERTY_NAME";
    private static final String DELETE_ALL_PROPERTY_NAMES =
            "DELETE_ALL_PROPERTY_NAMES";


    private static final String RESTORE_ALL_RUNNABLE_LIBRARY_FOR_PROJECT =
        "RESTORE_ALL_RUNNABLE_LIBRARY_FOR_PROJECT";


    /**
     * This will assert write permission for the workflow definition.
     */
    private static void assertWriteForWorkflowDef(WorkflowDefinition target) {
        // Library definitions are checked against the definition itself, and also against its
        // folder when new. Other definitions are checked against the owner workflow's project, and
        // no check is made when there is no owner workflow.
        if (target.isLibrary()) {
            // a new library definition also needs write access to its folder
            if (target.isNew()) {
                Authority.getInstance().assertPermission(target.folderHandle, "write");
            }
    
            Authority.getInstance().assertPermission(target, "write");
        }
        else {
            Workflow owner = target.getOwnerWorkflow();
            if (owner != null) {
                Authority.getInstance().assertPermission(owner.getProject(), "write");
            }
        }
    }


    @Override
    public void insert(WorkflowDefinition target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        // The id and version are bound as they stand, so the caller must have assigned both before
        // insert.
        long id = target.getId();
        long ver = target.getVer();
        
        try {
            assertWriteForWorkflowDef(target);
    
            // The placeholders are filled in this order: id, version, name, description,
            // life-cycle model, source config class name, library flag, folder. It must match the
            // INSERT statement.
            int col = 0;
            stmt = this.getConnection().prepareStatement(this.getStatement("INSERT"));
    
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, target.getName());
            col++; stmt.setString(col, target.getDescription());
            col++; DaoSqlHelper.setLong(stmt, col, target.getLifeCycleModel());

            // The source config type is stored as its fully qualified class name, or null when
            // unset, and restore turns it back into a Class with readClass.
            Class scmClass = target.getSourceConfigType();
            String scmClassName = null;
            if (scmClass != null) {
                scmClassName = scmClass.getName();
            }

            col++; stmt.setString(col, scmClassName);
            // The library flag is written as 1 or 0. Restore treats any nonzero value as true.
            col++; stmt.setInt(col, target.isLibrary() ? 1 : 0);
            col++; DaoSqlHelper.setLong(stmt, col, target.folderHandle);

            int insertCount = stmt.executeUpdate();

            // A zero row count is reported as a concurrent modification rather than a plain
            // persistence error.
            if (insertCount == 0) {
                throw new ConcurrentModificationException("Could not insert workflow definition " + id);
            }
            
            // Property names are written only after the main row succeeds, and they replace
            // whatever names were stored under this id.
            this.storeAllPropertiesForWorkflowDefinition(target.getId(), Arrays.asList(target.getPropertyNames()));
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error storing WorkflowDefinition in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    @Override
    public void update(WorkflowDefinition target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The version is advanced by one, so a definition loaded at version 4 is written as 5. The
        // object is moved to 5 only after the statement reports a changed row, so a zero count
        // leaves it at 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            assertWriteForWorkflowDef(target);
    
            int col = 0;
            stmt = this.getConnection().prepareStatement(this.getStatement("UPDATE"));
    
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, target.getName());
            col++; stmt.setString(col, target.getDescription());
            col++; DaoSqlHelper.setLong(stmt, col, target.getLifeCycleModel());
            
            Class scmClass = target.getSourceConfigType();
            String scmClassName = null;
            if (scmClass != null) {
                scmClassName = scmClass.getName();
            }

            col++; stmt.setString(col, scmClassName);
            col++; DaoSqlHelper.setLong(stmt, col, target.folderHandle);
            // After the folder come the id, the old version and the current user's id twice. The
            // count and order must match the UPDATE statement.
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            col++; stmt.setLong(col, user.getId());
            col++; stmt.setLong(col, user.getId());

            updateCount = stmt.executeUpdate();
            
            // The statement is logged at warn level before the concurrent-modification exception
            // is thrown.
            if (updateCount == 0) {
                log.warn("Running: " + stmt);
                throw new ConcurrentModificationException("Could not update workflow definition " + id);
            }
                
            // The new version is set before the property rewrite. If that rewrite fails, the
            // object already holds the new version.
            target.setVer(newVer);
            this.storeAllPropertiesForWorkflowDefinition(target.getId(), Arrays.asList(target.getPropertyNames()));
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error storing WorkflowDefinition in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    @Override
    public WorkflowDefinition restore(ResultSet rs) throws PersistenceException {
        WorkflowDefinition result;
        
        try {
            // Reads at most one row by advancing the cursor, and returns null once no rows remain,
            // so callers can call it repeatedly to walk a result set.
            if (rs.next()) {
                Long id = DaoSqlHelper.readLong(rs, "ID");
                long ver = rs.getLong("VERSION");
                
                result = new WorkflowDefinition(false);
                // The id must be set before the property-name query below, because that query
                // reads it from this object.
                result.setId(id);
                result.setVer(ver);
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.modelHandle = DaoSqlHelper.readHandle(rs, LifeCycleModel.class, "LIFE_CYCLE_MODEL_ID");
                result.workflowHandle = DaoSqlHelper.readHandle(rs, Workflow.class, "WORKFLOW_ID");
                // Any nonzero IS_LIBRARY value counts as a library definition.
                result.isLibrary = rs.getInt("IS_LIBRARY") != 0;
                result.sourceConfigType = (Class<? extends com.torrotix.anthill3.domain.source.SourceConfig<?>>) DaoSqlHelper.readClass(rs, "SOURCE_CONFIG_TYPE");
                // Each restored row triggers one extra query for its property names.
                result.propertyNameList = this.restoreAllPropertyNamesForWorkflowDefinition(result);
                result.folderHandle = DaoSqlHelper.readHandle(rs, Folder.class, "FOLDER_ID");
            }
            else {
                result = null;
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex =
                new PersistenceException("Error restoring WorkflowDefinition from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }


    @Override
    public void delete(WorkflowDefinition target) throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            assertWriteForWorkflowDef(target);

            // Each job config of the definition is marked inactive before any rows are removed.
            for (WorkflowDefinitionJobConfig job : target.getWorkflowJobConfigArray()) {
                job.setInactive(true);
            }
            
            // Property-name rows are removed before the definition row.
            this.deleteAllPropertiesForWorkflowDefinition(target.getId());
            
            stmt = this.getConnection().prepareStatement(this.getStatement("DELETE"));
            stmt.setLong(1, id);
            // The DELETE statement takes the definition id and the current user's id.
            stmt.setLong(2, user.getId());
            deleteCount = stmt.executeUpdate();
            
            // Unlike insert and update, a zero count here raises a plain PersistenceException.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete WorkflowDefinition!");
            }
            
            // For library definitions, the security resource tied to the definition is also
            // deleted when one exists.
            if (target.isLibrary()) {
                Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
                if (resource != null) {
                    ResourceDaoSql rds = (ResourceDaoSql)Dao.getDao(resource);
                    rds.delete(resource);
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error deleting WorkflowDefinition in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    public WorkflowDefinition[] restoreAllLibrary()
    throws PersistenceException {
        // Listing every library definition requires the administration-tab function. The folder
        // and life-cycle-model variants below make no permission check of their own.
        SystemFunction.assertPermission(SystemFunction.ADMINISTRATION_TAB);
        return super.restoreAllForQuery(RESTORE_ALL_LIBRARY, WorkflowDefinition[].class);
    }


    public WorkflowDefinition[] restoreAllLibraryForFolder(Handle folderHandle)
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_LIBRARY_FOR_FOLDER, WorkflowDefinition[].class, folderHandle);
    }


    public WorkflowDefinition[] restoreAllLibraryForLifeCycleModel(Handle lcmHandle)
    throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_LIBRARY_FOR_LCM, WorkflowDefinition[].class, lcmHandle);
    }





    public WorkflowDefinition[] restoreAllRunnableLibraryForProject(Handle projectHandle) throws PersistenceException {
        // The caller needs read permission on the project before its runnable library definitions
        // are listed.
        Authority.getInstance().assertPermission(projectHandle, "read");

        return super.restoreAllForQuery(RESTORE_ALL_RUNNABLE_LIBRARY_FOR_PROJECT, WorkflowDefinition[].class, projectHandle);
    }

    public WorkflowDefinition restoreLibraryForName(String name)
    throws PersistenceException {
        // A null or whitespace-only name raises IllegalArgumentException. Otherwise surrounding
        // whitespace is dropped, so "  Build " is looked up as "Build".
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        
        return super.restoreSingleForQuery(RESTORE_LIBRARY_FOR_NAME, name.trim());
    }

    
    public String[] getProjectNamesUsingWorkflowDefintion(WorkflowDefinition def)
    throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Unsaved definitions return an empty array without touching the database.
        if (def.isNew() || def.getId() == null) {
            return new String[0];
        }
        
        try {
            int col = 0;
            stmt = this.getConnection().prepareStatement(
                    this.getStatement(GET_PROJECT_NAMES_USING_WORKFLOW_DEFINITION));
                    
            col++; stmt.setLong(col, def.getId());
    
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME");
                // Rows with a null project name are skipped, so the array can be shorter than the
                // row count.
                if (projectName != null) {
                    resultList.add(projectName);
                }
            }
        }        
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring JobConfigs: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        // The list is copied into an array sized exactly to it, so the result is never null.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;

    }

    
    public TableDisplayableGraph<WorkflowDefinitionJobConfig> lazyRestoreWorkflowDefinitionJobConfigGraph(
            WorkflowDefinition workflowDef) throws PersistenceException {
        TableDisplayableGraph<WorkflowDefinitionJobConfig> result =
            new TableDisplayableGraph<WorkflowDefinitionJobConfig>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A new definition has no stored job configs or edges, so an empty graph is returned
        // without querying.
        if (workflowDef.isNew()) {
            return result;
        }
        
        try {
            // Keys are long ids boxed to Long, so the Long values read from the edge rows find
            // matching entries.
            HashMap workflowJobConfigMap = new HashMap();

            WorkflowDefinitionJobConfig[] allWorkflowJobConfigs =
                WorkflowDefinitionJobConfigFactory.getInstance().restoreAllForWorkflowDefinition(workflowDef.getId());
            for (WorkflowDefinitionJobConfig newWorkflowJobConfig : allWorkflowJobConfigs) {
                // Every job config becomes a vertex, including those with no edges.
                result.createVertex(newWorkflowJobConfig);
                workflowJobConfigMap.put(newWorkflowJobConfig.getId().longValue(), newWorkflowJobConfig);
            }

            stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_WORKFLOW_DEFINITION_EDGE));
            stmt.setLong(1, workflowDef.getId());

            rs = stmt.executeQuery();

            while (rs.next()) {
                Long fromWorkflowJobConfigId = DaoSqlHelper.readLong(rs, "FROM_WF_DEF_JOB_CONFIG_ID");
                Long toWorkflowJobConfigId = DaoSqlHelper.readLong(rs, "TO_WF_DEF_JOB_CONFIG_ID");

                WorkflowDefinitionJobConfig fromWorkflowJobConfig =
                    (WorkflowDefinitionJobConfig)workflowJobConfigMap.get(fromWorkflowJobConfigId);
                WorkflowDefinitionJobConfig toWorkflowJobConfig =
                    (WorkflowDefinitionJobConfig)workflowJobConfigMap.get(toWorkflowJobConfigId);

                // An edge is added only when both ends are among this definition's job configs.
                // For example, a row from 7 to 9 is dropped when no config has id 9.
                if (fromWorkflowJobConfig != null && toWorkflowJobConfig != null) {
                    result.addArc(fromWorkflowJobConfig, toWorkflowJobConfig);
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring Workflow Definition Job Config Graph: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }



    public List<String> restoreAllPropertyNamesForWorkflowDefinition(WorkflowDefinition workflow)
        throws PersistenceException {
        List<String> result = new ArrayList<String>();

        // The id is unboxed here, so a definition with a null id raises NullPointerException
        // before any query runs.
        long id = workflow.getId();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String target = null;
        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_PROPERTY_NAMES));

            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // Rows are consumed through restoreProperty until it returns null.
            while ((target = this.restoreProperty(rs)) != null) {
                result.add(target);
            }
        }
        catch (Exception e) {
            PersistenceException ex;
            ex = new PersistenceException("Error retreiving Workflow Properties from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }

        return result;
    }

    public String restoreProperty(ResultSet rs)
            throws PersistenceException {
        // A null result set is rejected at once rather than failing inside the try block.
        if (rs == null) {
            throw new IllegalArgumentException("The parameter rs must be non-null.");
        }

        String result = null;
        try {
            // Advances one row and returns its PROPERTY_NAME. It returns null when the rows are
            // exhausted.
            if (rs.next()) {
                result = rs.getString("PROPERTY_NAME");
            }
        }
        catch (SQLException e) {
            PersistenceException ex =
                new PersistenceException("Error restoring object from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }

        return result;
    }

    private void deleteAllPropertiesForWorkflowDefinition(
            Long workflowDefId) throws PersistenceException {
        // A null list makes the store method run only its delete step, which leaves the definition
        // with no property names.
        this.storeAllPropertiesForWorkflowDefinition(workflowDefId,null);
    }

    private void storeAllPropertiesForWorkflowDefinition(
            Long workflowDefId, List<String> propList) throws PersistenceException {
        // The delete runs every time, so this replaces the stored set rather than merging with it.
        // A null or empty list ends with no rows, and names are inserted in list order, duplicates
        // included.
        PreparedStatement stmt = null;

        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(DELETE_ALL_PROPERTY_NAMES));
            stmt.setLong(1, workflowDefId);
            stmt.execute();
            // The delete statement is closed before the variable is reused, because finally closes
            // only the statement the variable holds last.
            close(stmt);

            if (propList != null && !propList.isEmpty()) {
                // A single prepared insert is reused, and both parameters are rebound and executed
                // for each name.
                stmt = this.getConnection().prepareStatement(this.getStatement(INSERT_PROPERTY_NAME));

                Iterator itr = propList.iterator();
                String propName;

                while (itr.hasNext()) {
                    propName = (String) itr.next();

                    int col = 0;

                    col++;
                    stmt.setLong(col, workflowDefId);
                    col++;
                    stmt.setString(col, propName);
                    stmt.executeUpdate();
                }

            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

}
