/*
 * Stores job configurations in a SQL database and reads them back as JobConfig objects. The
 * insert, update and delete methods first assert write permission on the owning project, or on the
 * folder or the job itself when the project handle is null. They then bind values in a fixed
 * column order to a statement fetched by key, and run it on the inherited connection. Every query
 * that returns jobs passes its result set to restore, which turns one row into one object per call
 * and returns null when rows run out. Those queries loop until that null and copy the list into a
 * typed array. Update keeps a version number that rises by one on each successful write, and each
 * method closes its statement and result set in a finally block.
 */
package com.torrotix.anthill3.domain.jobconfig;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Dao;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.Resource;
import com.torrotix.anthill3.domain.security.ResourceDaoSql;
import com.torrotix.anthill3.domain.security.ResourceFactory;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data access object for JobConfig rows. It relies on DaoSql for the connection, the lookup of SQL
 * text by key, the close helpers, the marshaller lookup and the current user field.
 */
public class JobConfigDaoSql  extends DaoSql {
    
    /**
     * Constant for the Log4J category.
     */
    private static final Logger log = Logger.getLogger(
            JobConfigDaoSql.class.getName());

    /**
     * Keys that getStatement turns into SQL text for prepareStatement. Insert, update and delete
     * use the literal keys INSERT, UPDATE and DELETE instead. Each method binds its parameters in
     * the order the matching statement's placeholders expect.
     */
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_WORK_DIR_SCRIPT = "RESTORE_ALL_FOR_WORK_DIR_SCRIPT";
    private static final String RESTORE_INACTIVE_FOR_PROJECT = "RESTORE_INACTIVE_FOR_PROJECT";
    private static final String RESTORE_ALL_LIBRARY = "RESTORE_ALL_LIBRARY";
    private static final String RESTORE_ALL_LIBRARY_FOR_FOLDER = "RESTORE_ALL_LIBRARY_FOR_FOLDER";    
    private static final String RESTORE_ALL_LIBRARY_FOR_LCM = "RESTORE_ALL_LIBRARY_FOR_LCM";
    private static final String RESTORE_ALL_FOR_PLUGIN = "RESTORE_ALL_FOR_PLUGIN";
    private static final String RESTORE_ALL_LIBRARY_FOR_PLUGIN = "RESTORE_ALL_LIBRARY_FOR_PLUGIN";
    private static final String IS_IN_USE = "IS_IN_USE";
    private static final String RESTORE_LIBRARY_FOR_NAME = "RESTORE_LIBRARY_FOR_NAME";
    private static final String RESTORE_ALL_RUNNABLE_BY_PROJECT = "RESTORE_ALL_RUNNABLE_BY_PROJECT";
    private static final String RESTORE_ALL_RUNNABLE_BY_WORKFLOW_DEFINITION = "RESTORE_ALL_RUNNABLE_BY_WORKFLOW_DEFINITION";
    private static final String RESTORE_ALL_RUNNABLE_AND_UNUSED_BY_WORKFLOW_DEFINITION = "RESTORE_ALL_RUNNABLE_AND_UNUSED_BY_WORKFLOW_DEFINITION";
    private static final String GET_PROJECT_NAMES_USING_JOB_CONFIG = "GET_PROJECT_NAMES_USING_JOB_CONFIG";
    private static final String GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG = "GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG";

    /** 
     * @see com.torrotix.anthill3.domain.persistent.Dao#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */ 
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // Id and version are taken from the target as they are; insert writes them unchanged and
        // does not change either on the object.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            int col = 0;
            
            JobConfig myTarget = (JobConfig) target;
            
            // A job with a project handle needs write permission on that project. A job without
            // one is checked against its folder handle instead.
            if (myTarget.projectHandle != null) {
                Authority.getInstance().assertPermission(myTarget.projectHandle, "write");
            }
            else {
                Authority.getInstance().assertPermission(myTarget.folderHandle, "write");
            }

            // Each bind increments col first, so the first parameter lands at index 1. The
            // sequence of binds below must stay in step with the placeholders of the INSERT
            // statement.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, ver);
            col++;
            stmt.setString(col, myTarget.getName());
            col++;
            stmt.setString(col, myTarget.getDescription());
            col++;
            // The concrete class name is stored so that restore can pick the matching marshaller
            // and rebuild the same subclass.
            stmt.setString(col, target.getClass().getName());
            col++;
            // Hidden is stored as an int, 1 for true and 0 for false. Restore treats any nonzero
            // value as hidden.
            stmt.setInt(col, (myTarget.isHidden() ? 1 : 0));
            
            col++;
            // The whole object is marshalled into this column. Its name, description, flags and
            // handles are also kept in their own columns, which restore writes back over the
            // unmarshalled values.
            DaoSql.DaoSqlHelper.setXml(stmt, col, target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.projectHandle);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.getLifeCycleModel());
            
            // The source config type is stored by its class name, or as null when the job has
            // none. Restore turns the name back into a class with Class.forName.
            Class scmClass = myTarget.getSourceConfigType();
            String scmClassName = null;
            if (scmClass != null) {
                scmClassName = scmClass.getName();
            }
            
            col++;
            stmt.setString(col, scmClassName);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.folderHandle);

            // The affected row count is not checked here, unlike in update and delete.
            stmt.executeUpdate();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException(
                "Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            // The statement is closed on success and on failure.
            close(stmt);
        }
    }


    /** 
     * @see com.torrotix.anthill3.domain.persistent.Dao#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */ 
    @Override
    public void update(Persistent target) throws PersistenceException {
        // Versioning works as follows. A job held at version 4 is written with version 5, while
        // the statement also receives the id and the old version 4. Only if a row changes does the
        // object's version become 5.
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: "+ id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        
        int updateCount = 0;
        try {
            int col = 0;
            JobConfig myTarget = (JobConfig) target;
            
            // Unlike insert, a job without a project is checked against the JobConfig itself
            // rather than its folder handle.
            if (myTarget.projectHandle != null) {
                Authority.getInstance().assertPermission(myTarget.projectHandle, "write");
            }
            else {
                Authority.getInstance().assertPermission(myTarget, "write");
            }

            // The binds run in this order: the new version, the stored column values and the
            // inactive flag, then the row id, the old version and the current user's id twice. The
            // order must match the UPDATE statement.
            stmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));
            
            col++;
            stmt.setLong(col, newVer);
            col++;
            stmt.setString(col, myTarget.getName());
            col++;
            stmt.setString(col, myTarget.getDescription());
            col++;
            stmt.setString(col, target.getClass().getName());
            col++;
            stmt.setInt(col, (myTarget.isHidden() ? 1 : 0));
            col++;
            DaoSql.DaoSqlHelper.setXml(stmt, col, target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.projectHandle);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.getLifeCycleModel());
            
            Class scmClass = myTarget.getSourceConfigType();
            String scmClassName = null;
            if (scmClass != null) {
                scmClassName = scmClass.getName();
            }
            
            col++;
            stmt.setString(col, scmClassName);
            col++;
            // This column is an inactive flag, the inverse of isActive. It holds 0 for an active
            // job and 1 for an inactive one, and restore reads an INACTIVE value of 0 as active.
            stmt.setLong(col, myTarget.isActive() ? 0 : 1);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, myTarget.folderHandle);
            // After the written values come the values that pick the row: its id, the version the
            // caller last read, and the user id twice.
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            col++;
            stmt.setLong(col, user.getId());
            col++;
            stmt.setLong(col, user.getId());
            
            updateCount = stmt.executeUpdate();

            // If no row changed, the write did not apply, and the method reports a concurrent
            // modification. The object then keeps its old version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The version on the object rises only after the write applied. A failed update
            // therefore leaves the in-memory version as it was.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /** 
     * @see com.torrotix.anthill3.domain.persistent.Dao#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */ 
    @Override
    public void delete(Persistent target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        
        int deleteCount = 0;
        try {
            JobConfig myTarget = (JobConfig) target;

            // Permission is checked the same way as in update: on the project when there is one,
            // otherwise on the job itself.
            if (myTarget.projectHandle != null) {
                Authority.getInstance().assertPermission(myTarget.projectHandle, "write");
            }
            else {
                Authority.getInstance().assertPermission(myTarget, "write");
            }
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            
            // The parameters are the row id, then the current user's id twice, in the order the
            // DELETE statement expects.
            stmt.setLong(1, id);
            stmt.setLong(2, user.getId());
            stmt.setLong(3, user.getId());
            
            deleteCount = stmt.executeUpdate();

            // Deleting zero rows counts as a failure. The exception is thrown before the library
            // resource lookup below, so that resource is not touched.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete JobConfig!");
            }
            
            // The resource is looked up only for library jobs, and only after the row has been
            // removed. A null resource is skipped. Errors other than SQLException from the
            // resource DAO are not caught here and reach the caller.
            if (myTarget.isLibraryJobConfig()) {
                // delete the associated resource
                Resource resource = ResourceFactory.getInstance().restoreForPersistent(target);
                if (resource != null) {
                    ResourceDaoSql rds = (ResourceDaoSql) Dao.getDao(resource);
                    rds.delete(resource);
                }
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#restore(java.sql.ResultSet)
     */
    @Override
    public JobConfig restore(ResultSet rs) throws PersistenceException {
        // Each call advances the cursor by at most one row and returns null when no row is left.
        // The query methods below rely on that null to end their loops.
        JobConfig result = null;
        
        try {
            if (rs.next()) {
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String className = rs.getString("CLASS");
                // Any nonzero HIDDEN value counts as hidden.
                boolean hidden = rs.getInt("HIDDEN") != 0;
                // The project, life cycle model and folder references are rebuilt as Handles of
                // the given classes from their id columns.
                Handle projectHandle = DaoSql.DaoSqlHelper.readHandle(rs,  Project.class, "PROJECT_ID");
                Handle lcmHandle = DaoSql.DaoSqlHelper.readHandle(rs,  LifeCycleModel.class, "LIFE_CYCLE_MODEL_ID");
                String scmClassName = rs.getString("SOURCE_CONFIG_TYPE");
                Class scmClass = null;
                
                // A null SOURCE_CONFIG_TYPE leaves the type null. A stored class name that cannot
                // be loaded aborts the restore with a PersistenceException.
                if (scmClassName != null) {
                    scmClass = Class.forName(scmClassName);
                }
                
                boolean active = rs.getInt("INACTIVE") == 0;
                Handle folderHandle = DaoSql.DaoSqlHelper.readHandle(rs, Folder.class, "FOLDER_ID");

                // The DATA column is read as a character stream and handed to the marshaller
                // chosen by the stored CLASS name. The result is therefore an instance of the
                // stored subclass, cast to JobConfig.
                Reader dr = rs.getCharacterStream("DATA");
                
                result = (JobConfig) getMarshaller(className).loadFrom(dr);
                // The column values are then written over the unmarshalled object. For id,
                // version, name, description, flags, handles and source type, the columns win over
                // the XML.
                result.setId(id);
                result.setVer(ver);
                result.name = name;
                result.description = desc;
                result.hidden = hidden;
                result.projectHandle = projectHandle;
                result.active = active;
                result.modelHandle = lcmHandle;
                result.sourceConfigType = scmClass;
                result.folderHandle = folderHandle;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
    
    /**
     * Returns all the JobConfigs of the given project.
     * @param project
     * @throws PersistenceException
     */
    public JobConfig[] restoreAllForProject(Project project) 
            throws PersistenceException {
        JobConfig result[] = null;
        // The project is wrapped in a Handle and the other overload is called, so both overloads
        // run the same query.
        Handle handle = new Handle(project);
        result = restoreAllForProject(handle);
        return result;
    }
    
    /**
     * Returns all the JobConfigs of the project with the given handle.
     * @param handle
     * @throws PersistenceException
     */
    public JobConfig[] restoreAllForProject(Handle handle) 
            throws PersistenceException {
        // Only the project id is bound. An empty result set gives a zero-length array, never null.
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_FOR_PROJECT));

            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            // Each restore call consumes one row, so the loop stops at the first null. A row that
            // fails to restore aborts the whole call, and no partial list is returned.
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        JobConfig result[] = new JobConfig[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Returns the inactive JobConfigs of the project with the given handle.
     * @param handle
     * @throws PersistenceException
     */
    public JobConfig[] restoreInactiveForProject(Handle handle) 
            throws PersistenceException {
        // Binding, looping and error handling are the same as in restoreAllForProject(Handle);
        // only the statement key differs.
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_INACTIVE_FOR_PROJECT));

            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        JobConfig result[] = new JobConfig[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Returns the JobConfigs using the work dir script with the given handle.
     * @param handle
     * @throws PersistenceException
     */
    public JobConfig[] restoreAllForWorkdirScript(Handle handle) 
            throws PersistenceException {
        // This follows the same pattern as restoreAllForProject(Handle): the handle's id is the
        // only parameter, and the rows are restored until restore returns null.
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_FOR_WORK_DIR_SCRIPT));

            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        JobConfig result[] = new JobConfig[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * @return Returns the JobConfig library job config for the name.
     * @throws PersistenceException
     */
    public JobConfig restoreLibraryForName(String name) throws PersistenceException {
        // Only the first matching row is restored. The result is null when no job matches, and any
        // further rows are ignored.
        JobConfig result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_LIBRARY_FOR_NAME));

            stmt.setString(1, name);
            rs = stmt.executeQuery();
            
            result = restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfig Library by name", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig Library by name", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * No argument is bound besides the current user's id, which goes in twice. No matches gives a
     * zero-length array.
     */
    public JobConfig[] restoreAllLibrary() throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_LIBRARY));

            // these lines make sure permissions are set
            stmt.setLong(1, user.getId());
            stmt.setLong(2, user.getId());

            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // Passing a presized typed array makes toArray fill and return that array, so the cast to
        // JobConfig[] holds.
        return (JobConfig[]) resultList.toArray(new JobConfig[resultList.size()]);
    }
    
    /**
     * The folder id is bound first, then the user id twice, matching the order of that statement's
     * placeholders.
     */
    public JobConfig[] restoreAllLibraryForFolder(Handle folderHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_LIBRARY_FOR_FOLDER));

            stmt.setLong(1, folderHandle.getId());
            
            // these lines make sure permissions are set
            stmt.setLong(2, user.getId());
            stmt.setLong(3, user.getId());
            
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return (JobConfig[]) resultList.toArray(new JobConfig[resultList.size()]);
    }

    /**
     * The life cycle model id is bound first, then the user id twice. The restore loop and the
     * empty-array result are the same as for the folder query.
     */
    public JobConfig[] restoreAllLibraryForLifeCycleModel(Handle lcmHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_LIBRARY_FOR_LCM));

            stmt.setLong(1, lcmHandle.getId());
            
            // these lines make sure permissions are set
            stmt.setLong(2, user.getId());
            stmt.setLong(3, user.getId());

            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return (JobConfig[]) resultList.toArray(new JobConfig[resultList.size()]);
    }
    
    /**
     * The jobs with a step of one of the plugin's step types.
     */
    public JobConfig[] restoreAllForPlugin(Handle pluginHandle) throws PersistenceException {
        // This delegates to the inherited restoreAllForQuery with the statement key, the array
        // type to return and the plugin handle as the only argument.
        return (JobConfig[]) restoreAllForQuery(RESTORE_ALL_FOR_PLUGIN, JobConfig[].class, pluginHandle);
    }

    /**
     * The library jobs among them that the current user may read; the user id binds twice as in
     * restoreAllLibraryForFolder.
     */
    public JobConfig[] restoreAllLibraryForPlugin(Handle pluginHandle) throws PersistenceException {
        // The arguments are the plugin handle followed by the user id twice, in the order of the
        // statement's placeholders.
        return (JobConfig[]) restoreAllForQuery(RESTORE_ALL_LIBRARY_FOR_PLUGIN, JobConfig[].class,
            pluginHandle, user.getId(), user.getId());
    }

    /**
     * @return whether a workflow definition, of a project or of the library, runs the job
     */
    public boolean isInUse(Handle jcHandle) throws PersistenceException {
        // Any non-null value from the single-value query counts as in use.
        return restoreSingleValueForQuery(IS_IN_USE, jcHandle) != null;
    }

    /**
     * Returns all the JobConfigs which can be run in the project, Which is all
     * JobConfigs inside the project plus all of the cross project JobConfigs in
     * the LCM.
     * @param projectHandle
     */
    public JobConfig[] restoreAllRunnableByProject(Handle projectHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The project id is bound twice and then the user id twice. The rows, covering jobs in
            // the project and in its life cycle model, arrive in one result set that is read
            // through restore.
            int col = 0;

            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_RUNNABLE_BY_PROJECT));
            
            col++;
            stmt.setLong(col, projectHandle.getId());
            col++;
            stmt.setLong(col, projectHandle.getId());
            col++;
            stmt.setLong(col, user.getId());
            col++;
            stmt.setLong(col, user.getId());
            
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        JobConfig result[] = new JobConfig[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    

    /**
     * Returns all the JobConfigs which can be run in the WorkflowDefinition.
     * Which is all JobConfigs connected to stages of the workflow plus all of
     * the JobConfigs in Stages inside the LifeCycleModels linked to the Workflow.
     * Cross Project JobConfigs are handled with {@link #restoreAllRunnableByProject(Handle)}
     * @param workflowDefHandle
     */
    public JobConfig[] restoreAllRunnableByWorkflowDefinition(Handle workflowDefHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The workflow definition id is bound once, then the user id twice. The rows are
            // restored and returned in the same way as in restoreAllRunnableByProject.
            int col = 0;

            stmt = getConnection().prepareStatement(
                    getStatement(RESTORE_ALL_RUNNABLE_BY_WORKFLOW_DEFINITION));
            
            col++;
            stmt.setLong(col, workflowDefHandle.getId());
            col++;
            stmt.setLong(col, user.getId());
            col++;
            stmt.setLong(col, user.getId());
            
            rs = stmt.executeQuery();
            
            JobConfig target = null;
            
            while ( (target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        JobConfig result[] = new JobConfig[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    
    /**
     * Get the project names that use this JobConfig
     * 
     * @param jcHandle
     * @throws PersistenceException
     */
    public String[] getProjectNamesUsingJobConfig(Handle jcHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            int col = 0;

            // Only the PROJECT_NAME column is read, not whole jobs, so restore is not used. Null
            // names are skipped, and any repeated names the query returns are kept.
            stmt = getConnection().prepareStatement(
                    getStatement(GET_PROJECT_NAMES_USING_JOB_CONFIG));
            
            col++;
            stmt.setLong(col, jcHandle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String projectName = rs.getString("PROJECT_NAME");
                if (projectName != null) {
                    resultList.add(projectName);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        // No matching rows gives a zero-length array rather than null.
        String result[] = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Get the library wDef names that use this JobConfig
     * 
     * @param jcHandle
     * @throws PersistenceException
     */
    public String[] getLibraryWorkflowDefinitionNamesUsingJobConfig(Handle jcHandle) throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            int col = 0;

            // This mirrors getProjectNamesUsingJobConfig but reads WORKFLOW_DEFINITION_NAME. The
            // job id is the only parameter, and null names are skipped in the same way.
            stmt = getConnection().prepareStatement(
                    getStatement(GET_LIBRARY_WORKFLOW_DEFINITION_NAMES_USING_JOB_CONFIG));
            
            col++;
            stmt.setLong(col, jcHandle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                String wDefName = rs.getString("WORKFLOW_DEFINITION_NAME");
                if (wDefName != null) {
                    resultList.add(wDefName);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring JobConfigs", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring JobConfig", e);
        }
        finally {
            close(rs, stmt);
        }
        
        String result[] = new String[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

}
