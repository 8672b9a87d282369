/*
 * Maps build life job traces to and from rows of a job-trace table that also holds other trace
 * classes, so each row carries its Java class name and leaves some columns null. Insert and update
 * bind their parameters positionally into named SQL statements fetched with getStatement, then
 * write the trace's property map and step-trace list through inherited helpers. Update uses the
 * version column for optimistic locking and raises a ConcurrentModificationException when no row
 * matches. Reads go through restore, which consumes one result row per call and delegates field
 * population to injectStateFromResultSet; the paged queries call restore repeatedly on a
 * scrollable result set.
 */
package com.torrotix.anthill3.domain.jobtrace.buildlife;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceDaoSql;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The save and load methods here work on private fields through ClassMetaData and FieldMetaData,
 * reading handles with extractValue and setting restored values with injectValue, so the field
 * names passed as strings must match the declared fields exactly.
 */
public class BuildLifeJobTraceDaoSql extends JobTraceDaoSql<BuildLifeJobTrace> {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(
            BuildLifeJobTraceDaoSql.class);

    /**
     * Keys of named statements; each is passed to an inherited query helper together with the bind
     * values for that statement.
     */
    private static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS";
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE = "RESTORE_ALL_FOR_WORKFLOW_CASE";
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG = "RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG";
    private static final String RESTORE_LATEST_FOR_JOB_AND_AGENT = "RESTORE_LATEST_FOR_JOB_AND_AGENT";
    
    //==========================================================================
    // Override Methods
    //==========================================================================
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(BuildLifeJobTrace target)
        throws PersistenceException {
        
        PreparedStatement stmt = null;
        
        // Used to pull the handle fields straight out of the target, since those handles are read
        // by field name rather than through accessors.
        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        try {
            // Parameters are bound strictly by position, so the order below must match the
            // placeholders of the INSERT statement: id, ver, class, start date, end date, status,
            // three unused columns, project, build profile, workflow definition job config, job
            // name, workflow case, agent, iteration and priority, eighteen in all.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            int col = 0;
            // id
            long id = target.getId().longValue();
            col++;
            stmt.setLong(col, id);
            // ver
            col++;
            stmt.setLong(col, target.getVer());
            // class
            col++;
            // The concrete class name is stored so restore can reject rows written for other trace
            // classes.
            stmt.setString(col, target.getClass().getName());
            // startDate
            col++;
            DaoSql.DaoSqlHelper.setTimestamp(stmt, col, target.getStartDate());
            // endDate
            col++;
            DaoSql.DaoSqlHelper.setTimestamp(stmt, col, target.getEndDate());
            // status
            if (target.getStatus() != null) {
                col++;
                stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            // columns not used by build life job traces
            col++;
            // These three slots belong to other job trace kinds and are always written as SQL NULL
            // for this class.
            stmt.setNull(col, Types.VARCHAR);
            col++;
            stmt.setNull(col, Types.NUMERIC);
            col++;
            stmt.setNull(col, Types.VARCHAR);
            // project handle
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, target.getProject());
            //buildProfile
            fmd = md.getFieldMetaData("buildProfileHandle");
            // extractValue reads the field directly, so whatever handle the object holds,
            // including null, is what gets handed to the helper.
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //workflowDefinitionJobConfigHandle
            fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            // jobName
            col++;
            stmt.setString(col, target.getName());
            //workflowCaseHandle
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //agentHandle
            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //iteration
            col++;
            stmt.setInt(col, target.getIteration());
            col++;
            // Priority is dereferenced without a check, so a trace with no priority fails here
            // with a runtime exception before anything is written.
            stmt.setInt(col, target.getPriority().getId());
            
            // The prop map and step traces are written only after the main row has been inserted;
            // if either fails the exception is handled like any other below.
            stmt.executeUpdate();
            // store the propMap
            storeJobTracePropMap(target);
            // store the jobTraceStepTraceList
            storeJobTraceStepTraceList(target);
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked ones are logged and wrapped
            // in PersistenceException.
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: "
                + e.getMessage(), e);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close statement: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(BuildLifeJobTrace target)
        throws PersistenceException {
        
        // Optimistic lock: for a trace at version 3 the row is written with version 4, but only
        // where the stored version is still 3.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            // id
            long id = target.getId().longValue();

            col++;
            // Unlike insert, the first parameter is the new version; id and old version come last,
            // in the WHERE clause.
            stmt.setLong(col, newVer);
            // class
            col++;
            stmt.setString(col, target.getClass().getName());
            // jobName
            col++;
            stmt.setString(col, target.getName());
            // startDate
            col++;
            DaoSql.DaoSqlHelper.setTimestamp(stmt, col, target.getStartDate());
            // endDate
            col++;
            DaoSql.DaoSqlHelper.setTimestamp(stmt, col, target.getEndDate());
            // status
            if (target.getStatus() != null) {
                col++;
                stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++;
                stmt.setNull(col, Types.VARCHAR);
            }
            // columns not used by build life job traces
            col++;
            stmt.setNull(col, Types.VARCHAR);
            col++;
            stmt.setNull(col, Types.NUMERIC);
            col++;
            stmt.setNull(col, Types.NUMERIC);
            // project handle
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, target.getProject());
            //buildProfile
            fmd = md.getFieldMetaData("buildProfileHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //workflowCaseHandle
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //agentHandle
            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;
            DaoSql.DaoSqlHelper.setLong(stmt, col, handle);
            //iteration
            col++;
            stmt.setInt(col, target.getIteration());
            col++;
            stmt.setInt(col, target.getPriority().getId());
            
            // now the where clause
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // Zero rows means the row was deleted or another writer already bumped the version, so
            // the stale object must not overwrite it.
            if (updateCount == 0) {
                throw new ConcurrentModificationException(
                    "Version " + oldVer + " is not up to date for build life job trace " + id);
            }
            
            // The in-memory version is advanced only after the row update succeeded, so a failed
            // update leaves the object at its old version and a retry still matches.
            target.setVer(newVer);
            
            // store the propMap
            storeJobTracePropMap(target);
            // store the jobTraceStepTraceList
            storeJobTraceStepTraceList(target);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: "
                + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @return All job traces having the specified status.
     */
    public BuildLifeJobTrace[] restoreAllForStatus(JobStatusEnum status)
    throws PersistenceException {
        // status is dereferenced for its name, so a null status throws before any query runs.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_STATUS, BuildLifeJobTrace[].class, 
                status.getName(), BuildLifeJobTrace.class);
    }
    
    
    /** 
     * @param buildProfileHandle
     * @param start
     * @param count
     * @return a chunk of job traces for the buildLife
     * @throws PersistenceException
     */
    public BuildLifeJobTrace[] restoreAllForBuildLife(
        Handle buildProfileHandle, int start, int count) 
    throws PersistenceException {
        BuildLifeJobTrace[] result = null;
        
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE");
            // A scroll-insensitive result set is required because paging moves the cursor with
            // beforeFirst and absolute.
            stmt = getConnection().prepareStatement(sql,  
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
    
            stmt.setLong(1, buildProfileHandle.getId());
            
            rs = stmt.executeQuery();
            
            // scroll the resultset to the correct location
            if (start == 0) {
                rs.beforeFirst();
            } 
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            Persistent target = null;
            // Each pass calls restore, which advances the cursor, before testing the counter, so
            // the loop ends when rows run out or count traces have been collected; with count 0
            // the result is empty.
            while ((target = this.restore(rs)) != null 
                    && counter < count) {
                resultList.add(target);
                counter++;
            }
        }
        catch (Exception e) {
            // Any failure, including a row of another class rejected by restore, is wrapped as a
            // PersistenceException here.
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            this.close(rs, stmt);
        }
        
        // When nothing matched, an empty array is returned rather than null.
        result = new BuildLifeJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * @param projectHandle
     * @param start
     * @param count
     * @return a chunk of job traces for the project
     * @throws PersistenceException
     */
    public BuildLifeJobTrace[] restoreAllForProject(
        Handle projectHandle, int start, int count) 
    throws PersistenceException {
        
        BuildLifeJobTrace[] result = null;
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // Same paging as restoreAllForBuildLife, with the project id as the only bind value.
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_PROJECT");
            stmt = getConnection().prepareStatement(
                    sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
    
            stmt.setLong(1, projectHandle.getId());
            
            rs = stmt.executeQuery();
            
            // scroll the resultset to the correct location
            if (start == 0) {
                rs.beforeFirst();
            } 
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            Persistent target = null;
            while ((target = this.restore(rs)) != null 
                    && counter < count) {
                resultList.add(target);
                counter++;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            this.close(rs, stmt);
        }
        
        result = new BuildLifeJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    

    /**
     * @param workflowCaseId
     * @param workflowJobConfigId
     * @return
     * @throws PersistenceException
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCaseAndJobConfig(Long workflowCaseId, 
            Long workflowJobConfigId) throws PersistenceException {
        // Both ids are bound in order to the statement's parameters; the result array holds every
        // matching row.
        return restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_CASE_AND_WORKFLOW_DEFINITION_JOB_CONFIG, 
            BuildLifeJobTrace[].class, workflowCaseId, workflowJobConfigId);
    }
    
    
    /**
     * @param workflowCaseId
     * @return
     * @throws PersistenceException
     */
    public BuildLifeJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId) 
            throws PersistenceException {
        return restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_CASE, BuildLifeJobTrace[].class, workflowCaseId);
    }

    /**
     * @param jobConfigId
     * @param agentId
     * @return the latest job trace for the job config and agent
     * @throws PersistenceException
     */
    public BuildLifeJobTrace restoreLatestForJobAndAgent(Long jobConfigId, Long agentId) 
            throws PersistenceException {
        // Yields a single trace for the job config and agent pair; what "latest" means is decided
        // by the named statement's ordering.
        return restoreSingleForQuery(RESTORE_LATEST_FOR_JOB_AND_AGENT, jobConfigId, agentId);
    }


    /** 
     * Injects values from the ResultSet into a new object.
     * 
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public BuildLifeJobTrace restore(ResultSet rs)
        throws PersistenceException {
        BuildLifeJobTrace result = null;
        try {
            // Advances the cursor one row; when no row remains the method returns null, which is
            // what ends the paging loops.
            if (rs.next()) {
                // the id and ver to inject
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VER");
                // make sure this row is a build life job trace
                String className = rs.getString("CLASS");
                String name = rs.getString("JOB_NAME");
                // This IllegalArgumentException is not among the caught types, so it leaves
                // restore unwrapped.
                if (!BuildLifeJobTrace.class.getName().equals(className)) {
                    throw new IllegalArgumentException("Class from database was not BuildLifeJobTrace class: "
                        + className);
                }
                result = new BuildLifeJobTrace(false);
                result.setId(id);
                result.setVer(ver);
                // set name
                ClassMetaData cmd = ClassMetaData.get(JobTrace.class);
                FieldMetaData fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // Everything except id, version and name is filled in by the override below,
                // reading the same current row.
                injectStateFromResultSet(rs, result);
            }
            return result;
        }
        catch (ClassNotFoundException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error restoring object", sqle);
        }
    }
    
    /**
     * Inject the BuildLifeJobTrace specific information from the resultSet into
     * the job result.
     * @param rs
     * @param jt
     * @throws SQLException 
     * @throws ClassNotFoundException 
     */
    @Override
    protected  void injectStateFromResultSet(ResultSet rs, JobTrace jt) 
        throws SQLException, ClassNotFoundException {
        // retrieve the values from the resultSet
        Timestamp startDate = rs.getTimestamp("START_DATE");
        Timestamp endDate = rs.getTimestamp("END_DATE");
        JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
        // JDBC getLong returns 0 for SQL NULL, so these three handles are always built, with id 0
        // when the column is empty.
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        Handle buildProfileHandle = new Handle(BuildProfile.class, 
            buildProfileId);
        Long workflowDefinitionJobConfigId = rs.getLong("WORKFLOW_DEF_JOB_CONFIG_ID");
        Handle workflowDefinitionJobConfigHandle = new Handle(
            WorkflowDefinitionJobConfig.class, 
            workflowDefinitionJobConfigId);
        Long workflowCaseId = rs.getLong("WORKFLOW_CASE_ID");
        Handle workflowCaseHandle = new Handle(WorkflowCase.class, workflowCaseId);
        Handle agentHandle = null;
        Long agentId = rs.getLong("AGENT_ID");
        // wasNull refers to the AGENT_ID read just before, so a missing agent leaves the handle
        // null instead of pointing at id 0.
        if (!rs.wasNull()) {
            agentHandle = new Handle(Agent.class, agentId);
        }
        int priorityValue = rs.getInt("PRIORITY");
        // The stored integer is mapped back through WorkflowPriorityEnum, mirroring the getId
        // value written by insert and update.
        WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(priorityValue);
        Integer iteration = rs.getInt("ITERATION");



        // inject them into the result
        ClassMetaData md = ClassMetaData.get(BuildLifeJobTrace.class);
        FieldMetaData fmd = null;
        // startDate
        fmd = md.getFieldMetaData("startDate");
        fmd.injectValue(jt, startDate);
        // endDate
        fmd = md.getFieldMetaData("endDate");
        fmd.injectValue(jt, endDate);
        // status
        fmd = md.getFieldMetaData("status");
        fmd.injectValue(jt, status);
        // buildProfile
        fmd = md.getFieldMetaData("buildProfileHandle");
        fmd.injectValue(jt, buildProfileHandle);
        // workflowDefinitionJobConfig
        fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
        fmd.injectValue(jt, workflowDefinitionJobConfigHandle);
        // workflowCase
        fmd = md.getFieldMetaData("workflowCaseHandle");
        fmd.injectValue(jt, workflowCaseHandle);
        // agent
        fmd = md.getFieldMetaData("agentHandle");
        fmd.injectValue(jt, agentHandle);
        // priority
        fmd = md.getFieldMetaData("priority");
        fmd.injectValue(jt, priority);
        // iteration
        fmd = md.getFieldMetaData("iteration");
        // iteration is injected boxed, after autoboxing of the int read above, so a NULL column
        // arrives as 0.
        fmd.injectValue(jt, iteration);
    }
}
