/*
 * Persists workflow-definition job configs over JDBC as one main row plus child rows for iteration
 * names, per-iteration properties, fixed agents and the workflow's graph edges. insert and update
 * bind the main row's columns in one fixed order, then write the child rows. update first checks
 * the stored version for optimistic locking, then clears the old child rows before writing the
 * current ones. restore rebuilds one config from the current row of a result set, loading
 * referenced objects through their factories and then the child rows through the restore helpers.
 * Most methods prepare a named statement via getStatement, wrap SQLException in a logged
 * PersistenceException and close their statement in finally.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.any.AgentFilterImplAny;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.agentfilter.scripted.AgentFilterImplScripted;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfigFactory;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.script.agentfilter.AgentFilterScript;
import com.torrotix.anthill3.domain.script.agentfilter.AgentFilterScriptFactory;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScriptFactory;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.TableDisplayableGraph;
import com.torrotix.commons.dag.Vertex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data access object for WorkflowDefinitionJobConfig, built on DaoSql, which supplies
 * getConnection, getStatement, close and restoreAllForQuery.
 */
public class WorkflowDefinitionJobConfigDaoSql 
extends DaoSql<WorkflowDefinitionJobConfig> {
    private static final Logger log = Logger.getLogger(WorkflowDefinitionJobConfigDaoSql.class.getName());
   
    /**
     * These constants are statement keys, not SQL: each is passed to getStatement, whose result is
     * prepared as the SQL text. This one is used by restoreAllForWorkflowDefinition.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW_DEFINITION = "RESTORE_ALL_FOR_WORKFLOW_DEFINITION";
    
    /**
     * Agent rows hold the agents of a fixed agent filter, with the config id and agent id bound as
     * parameters 1 and 2.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_AGENT
        = "INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_AGENT";
    private static final String RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS
        = "RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS";
    private static final String DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS
        = "DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS";

    /**
     * Iteration-name rows are bound with the config id, the iteration number and the name.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME
        = "INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME";
    private static final String RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES
        = "RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES";
    private static final String DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES
        = "DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES";

    /**
     * Iteration-property rows are bound with the config id, the iteration number, the property
     * name and the value, which restore reads from VALUE or, failing that, the LONG_VALUE CLOB.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP
        = "INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP";
    private static final String RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS
        = "RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS";
    private static final String DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS
        = "DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS";

    /**
     * The edge insert takes a from-job id and a to-job id; the edge delete takes a single job id
     * bound twice.
     */
    private static final String INSERT_WORKFLOW_DEFINITION_EDGE
        = "INSERT_WORKFLOW_DEFINITION_EDGE";
    private static final String DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB
    	= "DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB";
    

    /**
     * Writes the main row with the target's current id and version unchanged, then its child rows
     * and the workflow's edges. Parameter positions are counted by col, so the order of binds must
     * match the INSERT statement's column order; a new column needs a bind in the same place here
     * and in update.
     */
    @Override
    public void insert(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        PreparedStatement stmt = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            int col = 0;
            col++; stmt.setLong(col, target.getId());
            col++; stmt.setLong(col, target.getVer());
            col++; stmt.setLong(col, target.getWorkflowDefinition().getId());
            col++; stmt.setLong(col, target.getJobConfig().getId());
            
            JobIterationPlan iterationPlan = target.getJobIterationPlan();
            // Without a plan the iterations column gets the number 0, the parallel flag 0 and max
            // parallel jobs -1. restore treats an ITERATIONS value of "0" as no plan, so a null
            // plan reads back as null.
            if (iterationPlan != null) {
                col++; stmt.setString(col, iterationPlan.getIterations());
                col++; stmt.setInt(col, iterationPlan.isParallelIteration() ? 1 : 0);
                col++; stmt.setInt(col, iterationPlan.getMaxParallelJobs());
            }
            else {
                col++; stmt.setInt(col, 0);
                col++; stmt.setInt(col, 0);
                col++; stmt.setInt(col, -1);
            }
            
            JobPreConditionScript script = target.getJobPreConditionScript(); 
            // A missing precondition script is stored as the factory's default script, so the
            // column holds the default's id instead of a null.
            if (script == null) {
                script = JobPreConditionScriptFactory.getInstance().restoreDefault(); 
            }
            col++; stmt.setLong(col, script.getId());
            
            AgentFilter agentFilter = target.getJobAgentFilter(); 
            // Only a scripted filter stores a script id here. Fixed agents go to their own rows in
            // storeJobAgentFilter, and an any-agent filter is only the flag two binds below. A
            // null filter stores a NULL id and a 0 flag.
            if (agentFilter instanceof AgentFilterImplScripted) {
                col++; stmt.setLong(col, ((AgentFilterImplScripted) agentFilter).getAgentFilterScript().getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            // Set to 1 only for an any-agent filter; restore looks at this flag only when no fixed
            // agents and no script id are stored.
            col++; stmt.setInt(col, agentFilter instanceof AgentFilterImplAny ? 1 : 0);
            // The agentless flag is stored on its own, whatever the agent filter is.
            col++; stmt.setInt(col, target.isAgentless() ? 1 : 0);
            
            WorkDirScript workDirScript = target.getJobWorkDirScript();
            if (workDirScript != null) {
                col++; stmt.setLong(col, workDirScript.getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col, target.isJobUsingParentWorkDir() ? 1 : 0);
            col++; stmt.setInt(col, target.isJobUsingSourceWorkDirScript() ? 1 : 0);
            col++; stmt.setInt(col, target.isJobLockForWorkflow() ? 1 : 0);
            
            // Running on unique agents belongs to the plan, so without a plan it falls back to 0.
            if (iterationPlan != null) {
                col++; stmt.setInt(col, iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
            }
            else {
                col++; stmt.setInt(col, 0);
            }
            
            col++; stmt.setInt(col, target.isInactive() ? 1 : 0);
            
            // Child rows are written only after the main row succeeds, and each is keyed by the
            // same target id.
            stmt.executeUpdate();
            
            storeJobIterationPlanNames(target);
            storeJobIterationPlanProperties(target);
            storeJobAgentFilter(target);
            // This rewrites the edges of the whole graph of the target's workflow definition, not
            // just this config's.
            storeWorkflowDefinitionJobGraph(target);
        }
        catch (SQLException e) {
            // The SQL error is wrapped with its driver message, logged here and rethrown.
            PersistenceException ex = new PersistenceException(
                    "Error storing WorkflowDefinitionJobConfig in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Optimistic update: the row is matched by id and the version the caller holds, and it is
     * written with that version plus one. Example: a config read at version 4 is written as
     * version 5. If another writer has already moved it to 5, no row matches and the call fails.
     */
    @Override
    public void update(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            col++; stmt.setLong(col, newVer);
            // Unlike insert, the owner ids come from the handles rather than the loaded objects.
            col++; stmt.setLong(col, target.getWorkflowDefinitionHandle().getId());
            col++; stmt.setLong(col, target.getJobConfigHandle().getId());
            
            JobIterationPlan iterationPlan = target.getJobIterationPlan();
            if (iterationPlan != null) {
                col++; stmt.setString(col, iterationPlan.getIterations());
                col++; stmt.setInt(col, iterationPlan.isParallelIteration() ? 1 : 0);
                // From here on the binds follow the same order as in insert, shifted because id
                // and version are not set at the front.
                col++; stmt.setInt(col,iterationPlan.getMaxParallelJobs());
            }
            else {
                col++; stmt.setInt(col, 0);
                col++; stmt.setInt(col, 0);
                col++; stmt.setInt(col, -1);
            }
            
            JobPreConditionScript script = target.getJobPreConditionScript(); 
            if (script == null) {
                script = JobPreConditionScriptFactory.getInstance().restoreDefault(); 
            }
            col++; stmt.setLong(col, script.getId());
            
            AgentFilter agentFilter = target.getJobAgentFilter(); 
            if (agentFilter instanceof AgentFilterImplScripted) {
                col++; stmt.setLong(col, ((AgentFilterImplScripted) agentFilter).getAgentFilterScript().getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col, agentFilter instanceof AgentFilterImplAny ? 1 : 0);
            col++; stmt.setInt(col, target.isAgentless() ? 1 : 0);
            
            WorkDirScript workDirScript = target.getJobWorkDirScript();
            if (workDirScript != null) {
                col++; stmt.setLong(col, workDirScript.getId());
            }
            else {
                col++; stmt.setNull(col, Types.BIGINT);
            }
            
            col++; stmt.setInt(col, target.isJobUsingParentWorkDir() ? 1 : 0);
            col++; stmt.setInt(col, target.isJobUsingSourceWorkDirScript() ? 1 : 0);
            col++; stmt.setInt(col, target.isJobLockForWorkflow() ? 1 : 0);
            if (iterationPlan != null) {
                col++; stmt.setInt(col, iterationPlan.isRunningOnUniqueAgents() ? 1 : 0);
            }
            else {
                col++; stmt.setInt(col, 0);
            }
            col++; stmt.setInt(col, target.isInactive() ? 1 : 0);
            // The WHERE parameters come last: the id, then the old version.
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();
            // Zero rows means the id no longer exists or its version has changed since it was
            // read.
            if (updateCount == 0) {
                throw new ConcurrentModificationException(
                        "Could not update WorkflowDefinitionJobConfig " + id);
            }
            
            // The in-memory version moves forward only after the row matched, so a failed update
            // leaves the target at its old version.
            target.setVer(newVer);
            
            // Child rows are replaced wholesale: all names, properties and agents stored for this
            // id are removed, then the current ones are inserted, so entries dropped from the
            // object do not linger.
            deleteJobIterationPlanNames(target);
            deleteJobIterationPlanProperties(target);
            deleteJobAgentFilter(target);
            
            storeJobIterationPlanNames(target);
            storeJobIterationPlanProperties(target);
            storeJobAgentFilter(target);
            
            // No separate edge delete is needed here, because storeWorkflowDefinitionJobGraph
            // clears each job's edges itself.
            storeWorkflowDefinitionJobGraph(target);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing WorkflowDefinitionJobConfig in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Looks at the first record in the result set and uses it to
     * create a new workflow definition job config.
     */
    @Override
    public WorkflowDefinitionJobConfig restore(ResultSet rs) 
    throws PersistenceException {
        try {
            WorkflowDefinitionJobConfig result = null;
            // Only one row is consumed. With no row the result stays null and is returned as such.
            if (rs.next()) {
                // The nullable ids are read through readLong and compared to null below. Flags are
                // stored as integers, and any non-zero value counts as true.
                Long workflowJobConfigId = DaoSql.DaoSqlHelper.readLong(rs, "ID");
                Long workflowJobConfigVersion = DaoSql.DaoSqlHelper.readLong(rs, "VERSION");
                Long workflowDefinitionId = DaoSql.DaoSqlHelper.readLong(rs, "WORKFLOW_DEFINITION_ID");
                Long jobConfigId = DaoSql.DaoSqlHelper.readLong(rs, "JOB_CONFIG_ID");
                String iterations = rs.getString("ITERATIONS");
                Long preConditionScriptId = DaoSql.DaoSqlHelper.readLong(rs, "PRE_CONDITION_SCRIPT_ID");
                Long agentScriptId = DaoSql.DaoSqlHelper.readLong(rs, "AGENT_SCRIPT_ID");
                boolean anyAgent = (rs.getInt("ANY_AGENT") != 0);
                boolean noAgent = (rs.getInt("NO_AGENT") != 0);
                Long workDirScriptId = DaoSql.DaoSqlHelper.readLong(rs, "WORK_DIR_SCRIPT_ID");
                boolean useParentWorkDir = (rs.getInt("USE_PARENT_WORK_DIR") != 0);
                boolean useSourceWorkDirScript = (rs.getInt("USE_SOURCE_WORK_DIR_SCRIPT") != 0);
                boolean lockForWorkflow = (rs.getInt("IS_WORKFLOW_LOCK") != 0);                
                boolean runningOnUniqueAgents = (rs.getInt("RUN_ITR_ON_UNIQUE_AGENTS") != 0);
                boolean inactive = (rs.getInt("INACTIVE") != 0);
                
                // The owning definition and job config are loaded through their factories, and
                // both the object and its handle are set on the result.
                WorkflowDefinition workflowDefinition = WorkflowDefinitionFactory.getInstance().restore(workflowDefinitionId);
                JobConfig jobConfig = JobConfigFactory.getInstance().restore(jobConfigId);
                
                result = new WorkflowDefinitionJobConfig(false);
                result.setId(workflowJobConfigId);
                result.setVer(workflowJobConfigVersion);
                result.workflowDefinition = workflowDefinition;
                result.workflowDefinitionHandle = Handle.valueOf(workflowDefinition);
                result.jobConfig = jobConfig;
                result.jobConfigHandle = Handle.valueOf(jobConfig);
                // There is no null check on the id here; insert and update always write a script
                // id, using the default when none was set.
                JobPreConditionScript script = JobPreConditionScriptFactory.getInstance().restore(preConditionScriptId);
                result.preconditionScript = script;
                result.preconditionScriptHandle = Handle.valueOf(script);
                result.lockForWorkflow = lockForWorkflow;
                
                // Agent filter precedence: stored fixed agents win. Otherwise a scripted filter is
                // used if the script id is set and the script loads, or else an any-agent filter
                // if the flag is set. With a script id whose script is not found, the any flag is
                // never consulted and the filter stays null.
                result.agentFilter = restoreJobAgentFilter(result);
                if (result.getJobAgentFilter() == null) {
                    if (agentScriptId != null) {
                        AgentFilterScript filterScript = AgentFilterScriptFactory.getInstance().restore(agentScriptId);
                        if (filterScript != null) {
                            result.agentFilter = new AgentFilterImplScripted(filterScript);
                        }
                    }
                    else if (anyAgent) {
                        result.agentFilter =  new AgentFilterImplAny();
                    }
                }
                
                // The work-dir script and its handle are set only when the id is present and the
                // script loads; otherwise both stay unset.
                if (workDirScriptId != null) {
                    WorkDirScript workDirScript = WorkDirScriptFactory.getInstance().restore(workDirScriptId);
                    if (workDirScript != null) {
                        result.workDirScript = workDirScript;
                        result.workDirScriptHandle = Handle.valueOf(workDirScript);
                    }
                }
                
                result.parentWorkDir = useParentWorkDir;
                result.sourceWorkDir = useSourceWorkDirScript;
                result.agentless = noAgent;
                
                // ITERATIONS "0" is what insert and update write when there is no plan, so it
                // yields no plan. A NULL column is not equal to "0" under StringUtils.equals, so
                // it still builds a plan. The parallel columns are read only inside this branch.
                if (!StringUtils.equals(iterations, "0")) {
                    boolean isParallel = (rs.getInt("IS_PARALLEL") != 0);
                    int maxParallelJobs = rs.getInt("MAX_PARALLEL_JOBS");
                    
                    JobIterationPlan iterationPlan = new JobIterationPlan();
                    iterationPlan.setIterations(iterations);
                    iterationPlan.setMaxParallelJobs(maxParallelJobs);
                    iterationPlan.setParallelIteration(isParallel);
                    iterationPlan.setRunningOnUniqueAgents(runningOnUniqueAgents);
                    result.iterationPlan = iterationPlan;
                    
                    // Names and properties load after iterationPlan is set on result, because both
                    // helpers read the plan from the target and do nothing when it is null.
                    restoreJobIterationPlanNames(result);
                    restoreJobIterationPlanProperties(result);
                }
                
                result.inactive = inactive;
            }
        
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring WorkflowDefinitionJobConfig from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }


    public WorkflowDefinitionJobConfig[] restoreAllForWorkflowDefinition(Long wfDefId)
    throws PersistenceException {
        // Runs the statement keyed by RESTORE_ALL_FOR_WORKFLOW_DEFINITION through the base class's
        // restoreAllForQuery, with the definition id as its argument and a
        // WorkflowDefinitionJobConfig array as the result type.
        return super.restoreAllForQuery(
                RESTORE_ALL_FOR_WORKFLOW_DEFINITION, WorkflowDefinitionJobConfig[].class, wfDefId);
    }
    
    
    protected void restoreJobIterationPlanNames(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Fills iteration names into the target's existing plan from rows keyed by the target id.
        // With no plan no query is run at all.
        JobIterationPlan result = target.getJobIterationPlan();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (result != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES));
                stmt.setLong(1, target.getId());
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    int iteration = rs.getInt("ITERATION");
                    String iterationName = rs.getString("NAME");
                    // Each row names one iteration by its number.
                    result.setNameForIteration(iteration, iterationName);
                }
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring job iteration names: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
    }
    
    
    protected void storeJobIterationPlanNames(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Inserts one row per named iteration, scanning iterations 1 through
        // getMaxIterationWithNameOrProperties. Example: with a maximum of 3 and names only on
        // iterations 1 and 3, two rows are written and iteration 2 is skipped.
        PreparedStatement stmt = null;
        
        JobIterationPlan iterationPlan = target.getJobIterationPlan();
        
        try {
            // The statement is prepared even when there is no plan; it is then closed without
            // being run.
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAME));
            
            if (iterationPlan != null) {
                int iterations = iterationPlan.getMaxIterationWithNameOrProperties();
                for (int j=1; j <= iterations; j++) {
                    String iterationName = iterationPlan.getNameForIteration(j);
                    if (iterationName != null) {
                        // col restarts for every row, because the same statement is rebound and
                        // rerun for each name.
                        int col = 0;
                        col++; stmt.setLong(col, target.getId());
                        col++; stmt.setInt(col, j);
                        col++; stmt.setString(col, iterationName);
                        stmt.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing job iteration names: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    
    protected void deleteJobIterationPlanNames(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Removes every iteration-name row for the target id; update calls this before storing the
        // current names.
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_NAMES));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error clearing job iteration names: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    protected void restoreJobIterationPlanProperties(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Reads per-iteration properties into the existing plan; the method does nothing when the
        // target has no plan.
        JobIterationPlan result = target.getJobIterationPlan();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (result != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS));
                stmt.setLong(1, target.getId());
                rs = stmt.executeQuery();
                
                while (rs.next()) {
                    int iteration = rs.getInt("ITERATION");
                    String propName = rs.getString("PROPERTY_NAME");
                    String value = rs.getString("VALUE");
                    // A NULL short VALUE makes the reader fall back to the LONG_VALUE CLOB column.
                    if (value == null) {
                        value = DaoSql.DaoSqlHelper.readClobAsString(rs, "LONG_VALUE");
                    }
                    result.setPropertyForIteration(iteration, propName, value);
                }
            }
            catch (SQLException e) {
                PersistenceException ex = new PersistenceException(
                        "Error restoring job iteration properties: " + e.getMessage(), e);
                log.error(ex.getMessage(), e);
                throw ex;
            }
            finally {
                close(rs, stmt);
            }
        }
    }
    
    
    protected void storeJobIterationPlanProperties(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Inserts one row per property per iteration, for iterations 1 through
        // getMaxIterationWithNameOrProperties. Example: iteration 1 with two properties and
        // iteration 2 with one gives three rows.
        PreparedStatement stmt = null;
        
        JobIterationPlan iterationPlan = target.getJobIterationPlan();
        
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROP));
            
            if (iterationPlan != null) {
                int iterations = iterationPlan.getMaxIterationWithNameOrProperties();
                for (int j=1; j <= iterations; j++) {
                    Properties props = iterationPlan.getPropertiesForIteration(j);
                    // propertyNames also lists names from any defaults of the Properties object,
                    // and getProperty resolves them too, so default entries are stored as well.
                    Enumeration propNames = props.propertyNames();
                    while (propNames.hasMoreElements()) {
                        String propName = (String) propNames.nextElement();
                        String propValue = props.getProperty(propName);
                        
                        int col = 0;
                        col++; stmt.setLong(col, target.getId());
                        col++; stmt.setInt(col, j);
                        col++; stmt.setString(col, propName);
                        // Column 4 is passed to the helper, which binds the value from that column
                        // on and returns a column index. restore reads VALUE and, when it is NULL,
                        // LONG_VALUE.
                        col++; col = DaoSql.DaoSqlHelper.setShortAndLongValues(stmt,col,propValue);
                        stmt.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing job iteration plan properties: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    protected void deleteJobIterationPlanProperties(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        // Removes every iteration-property row for the target id before update stores the current
        // ones.
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_ITR_PROPS));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error clearing job iteration plan properties: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }

    
    /**
     * Returns a fixed agent filter for the stored agents, or null if none are stored.
     */
    protected AgentFilterImplFixed restoreJobAgentFilter(WorkflowDefinitionJobConfig target) 
    throws PersistenceException { 
        // Only a Handle of Agent by id is built for each row; no Agent object is restored here.
        List agentHandleList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        AgentFilterImplFixed result = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS));
            stmt.setLong(1, target.getId());
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                Long agentId = DaoSql.DaoSqlHelper.readLong(rs, "AGENT_ID");
                agentHandleList.add(new Handle(Agent.class, agentId));
            }
            
            // No rows gives null, which lets restore fall back to the scripted or any-agent
            // columns of the main row.
            if (agentHandleList.size() > 0) {
                result = new AgentFilterImplFixed();
                result.setAgents((Handle[]) agentHandleList.toArray(new Handle[0]));
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring job agent filter: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    
    /**
     * Writes one row per agent of a fixed filter. Any other filter type, or null, writes nothing,
     * because its data lives in the main row's columns.
     */
    protected void storeJobAgentFilter(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_JOB_CONFIG_AGENT));
            
            AgentFilter agentFilter = target.getJobAgentFilter();
            if (agentFilter instanceof AgentFilterImplFixed) {
                Agent[] agents = ((AgentFilterImplFixed) agentFilter).getAgents();
                // The same statement is rebound with the target id and the agent id and then run
                // once per agent.
                for (Agent agent : agents) {
                    stmt.setLong(1, target.getId());
                    stmt.setLong(2, agent.getId());
                    stmt.executeUpdate();
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing job agent filter: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Removes every agent row for the target id. update runs this before storeJobAgentFilter, so a
     * filter that is no longer fixed leaves no agent rows behind.
     */
    protected void deleteJobAgentFilter(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_JOB_CONFIG_AGENTS));
            stmt.setLong(1, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error clearing job agent filter: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Deletes the stored graph edges of this job config.
     */
    private void deleteEdgesFromJobConfig(WorkflowDefinitionJobConfig target) 
    throws PersistenceException {
    	PreparedStatement stmt = null;
    	
    	try {
    		stmt = getConnection().prepareStatement(getStatement(DELETE_WORKFLOW_DEFINITION_EDGES_FROM_JOB));
    		// The same job id fills both parameters of the delete statement.
    		stmt.setLong(1, target.getId());
    		stmt.setLong(2, target.getId());
    		stmt.executeUpdate();
    	}
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error clearing job config edges: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    	finally {
    		close(stmt);
    	}
    }
    
    
   /**
    * Rewrites the edges of the workflow definition's job graph.
    */
   private void storeWorkflowDefinitionJobGraph(WorkflowDefinitionJobConfig target) 
   throws PersistenceException {
	   // The graph comes from the target's workflow definition, so every job config in that
	   // definition has its edges rewritten, not just the target.
	   WorkflowDefinition workflowDef = target.getWorkflowDefinition();
	   TableDisplayableGraph workflowJobGraph = workflowDef.getWorkflowJobConfigGraph();
	   PreparedStatement stmt = null;
	   
	   try {
		   Object[] workflowJobConfigArray = workflowJobGraph.getDataArray();
		   // First clears the stored edges of each job config in the graph's data array. Each
		   // element is cast to WorkflowDefinitionJobConfig.
		   for (Object element : workflowJobConfigArray) {
			   deleteEdgesFromJobConfig((WorkflowDefinitionJobConfig) element);
		   }
		   
		   stmt = getConnection().prepareStatement(getStatement(INSERT_WORKFLOW_DEFINITION_EDGE));
		   
		   // Then inserts one row per arc, from the id of the arc's source config to the id of its
		   // destination. Example: arcs A to B and A to C give two rows, (A, B) and (A, C).
		   for (Graph.Arc arc : (Set<Graph.Arc>) workflowJobGraph.getArcSet()) {
			   Vertex from = arc.getFrom();
			   WorkflowDefinitionJobConfig fromJob = (WorkflowDefinitionJobConfig) from.getData();
			   Vertex to = arc.getTo();
			   WorkflowDefinitionJobConfig toJob = (WorkflowDefinitionJobConfig) to.getData();
			   
			   stmt.setLong(1, fromJob.getId());
			   stmt.setLong(2, toJob.getId());
			   stmt.executeUpdate();
		   }
		   close(stmt);
	   }
	   catch (SQLException e) {
		   PersistenceException ex = new PersistenceException(
	      		"Error storing object in database: " + e.getMessage(), e);
		   log.error(ex.getMessage(), e);
		   throw ex;
      }
	   finally {
		   close(stmt);
	   }
   }
}
