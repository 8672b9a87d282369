/*
 * Maps operations job traces to and from a database table, using SQL text fetched by key through
 * getStatement and the query helpers inherited from JobTraceDaoSql. The insert and update methods
 * bind the trace's fields to positional parameters in a fixed order. They then write the property
 * map and step list through base-class helpers, after the main row. The update method uses the VER
 * column as an optimistic lock, and the restore methods step a ResultSet one row per restore call.
 * restore then fills private fields through ClassMetaData injection rather than setters.
 */
package com.torrotix.anthill3.domain.jobtrace.operations;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceDaoSql;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql.DaoSqlHelper;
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
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages the transformation between OperationsJobTrace instances
 * and their table entries.
 * Structure is dependent upon this PersistentClass.
 */
public class OperationsJobTraceDaoSql extends JobTraceDaoSql<OperationsJobTrace> {
    /**
     * Shared by every instance; records wrapped storage failures and statement-close failures.
     */
    static private final Logger log = Logger.getLogger(OperationsJobTraceDaoSql.class);

    public OperationsJobTraceDaoSql() {
    }

    /**
     * Writes a new row plus its child collections; the trace's id and version must already be set,
     * since both are bound as given and not generated here.
     */
    @Override
    public void insert(OperationsJobTrace target) throws PersistenceException {
        PreparedStatement stmt = null;
        ClassMetaData md = ClassMetaData.get(OperationsJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        try {
            // The INSERT text has 17 positional parameters, and col is incremented before each
            // bind, so the bind order below must match the statement's column order exactly.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            int col = 0;
            
            long id = target.getId();
            col++;
            stmt.setLong(col, id);
            col++;
            stmt.setLong(col, target.getVer());
            col++;
            stmt.setString(col, target.getClass().getName());
            col++;
            DaoSqlHelper.setTimestamp(stmt, col, target.getStartDate());
            col++;
            DaoSqlHelper.setTimestamp(stmt, col, target.getEndDate());
            
            // A missing status is written as SQL NULL rather than failing on getName().
            if (target.getStatus() != null) {
                col++; stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++; stmt.setNull(col, Types.VARCHAR);
            }
            
            // These three columns, and the NUMERIC one after the project, are always written as
            // NULL by this class.
            col++;  stmt.setNull(col, Types.VARCHAR);

            col++;  stmt.setNull(col, Types.NUMERIC);

            col++;  stmt.setNull(col, Types.VARCHAR);
            
            col++;
            DaoSqlHelper.setLong(stmt, col, target.getProject());
            col++; stmt.setNull(col, Types.NUMERIC);
            
            // The handles are read through field metadata, not getters, so the stored value is the
            // raw Handle field; DaoSqlHelper.setLong binds it by the handle's id.
            fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;  DaoSqlHelper.setLong(stmt, col, handle);
            col++;
            stmt.setString(col, target.getName());
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;  DaoSqlHelper.setLong(stmt, col, handle);
            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(target);
            col++;  DaoSqlHelper.setLong(stmt, col, handle);
            col++; stmt.setInt(col, target.getIteration());
            // getPriority() is dereferenced without a null check, so a trace with no priority
            // fails here with an unchecked exception, and the RuntimeException clause below
            // rethrows it unwrapped.
            col++; stmt.setInt(col, target.getPriority().getId());
            stmt.executeUpdate();
            
            // Properties are stored only after the main row exists, and fixate() is called on the
            // map only after storing succeeds.
            fmd = md.getFieldMetaData("name2property");
            PersistentHashMap propMap = (PersistentHashMap) fmd.extractValue(target);
            if (propMap != null) {
                storeJobTracePropMap(id, propMap);
                propMap.fixate();
            }
            
            fmd = md.getFieldMetaData("stepList");
            PersistentList stepTraceList = (PersistentList) fmd.extractValue(target);
            if (stepTraceList != null) {
                // The whole target is passed rather than the extracted list, so the helper reads
                // the list itself; the null check only decides whether to call it.
                storeJobTraceStepTraceList(target);
            }
        }
        catch (RuntimeException e) {
            // Unchecked exceptions pass through unchanged, so only checked failures such as
            // SQLException are logged and wrapped in PersistenceException.
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            if (stmt != null) {
                // A close failure is only logged, so it cannot hide an exception already thrown
                // from the try block.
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
     * Optimistic-lock update: the row is changed only if its VER still equals the trace's version,
     * and a successful write raises VER by one, e.g. 4 to 5.
     */
    @Override
    public void update(OperationsJobTrace target) throws PersistenceException {
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        ClassMetaData md = ClassMetaData.get(OperationsJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        
        try {
            // The UPDATE binds its 17 parameters in a different order from INSERT: name comes
            // third, the job config handle is not bound, and id and old version come last for the
            // WHERE clause.
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            int col = 0;
            
            long id = target.getId();
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, target.getClass().getName());
            col++; stmt.setString(col, target.getName());
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.getStartDate());
            col++; DaoSqlHelper.setTimestamp(stmt, col, target.getEndDate());
            
            if (target.getStatus() != null) {
                col++; stmt.setString(col, target.getStatus().getName());
            }
            else {
                col++; stmt.setNull(col, Types.VARCHAR);
            }
            
            col++;  stmt.setNull(col, Types.VARCHAR);
            
            col++;  stmt.setNull(col, Types.NUMERIC);
            
            col++;  stmt.setNull(col, Types.VARCHAR);
            
            col++; DaoSqlHelper.setLong(stmt, col, target.getProject());
            
            col++; stmt.setNull(col, Types.NUMERIC);
            
            fmd = md.getFieldMetaData("workflowCaseHandle");
            handle = (Handle) fmd.extractValue(target);
            col++; DaoSqlHelper.setLong(stmt, col, handle);
            fmd = md.getFieldMetaData("agentHandle");
            handle = (Handle) fmd.extractValue(target);
            col++; DaoSqlHelper.setLong(stmt, col, handle);
            col++; stmt.setInt(col, target.getIteration());
            col++; stmt.setInt(col, target.getPriority().getId());
            col++; stmt.setLong(col, id);
            // With oldVer 4, a concurrent writer that already stored version 5 leaves no row
            // matching VER 4, so updateCount is 0.
            col++; stmt.setLong(col, oldVer); // old version
            
            updateCount = stmt.executeUpdate();
            
            if (updateCount == 0) {
                throw new ConcurrentModificationException
                    ("Version " + oldVer + " is not up to date for operations job trace " + id);
            }
            
            // The in-memory version is raised only after the row count confirms the write, so a
            // rejected update leaves the target at its old version.
            target.setVer(newVer);
            
            // Child collections are written only after the version check passes, so a stale trace
            // never rewrites its properties or steps.
            fmd = md.getFieldMetaData("name2property");
            PersistentHashMap propMap = (PersistentHashMap) fmd.extractValue(target);
            if (propMap != null) {
                storeJobTracePropMap(id, propMap);
                propMap.fixate();
            }
            
            fmd = md.getFieldMetaData("stepList");
            PersistentList stepTraceList = (PersistentList) fmd.extractValue(target);
            if (stepTraceList != null) {
                storeJobTraceStepTraceList(target);
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error storing object in database: " + e.getMessage(), e);
            throw new PersistenceException("Error storing object in database: " + e.getMessage(), e);
        }
        finally {
            // Uses the inherited close helper instead of the inline try/catch that insert uses.
            close(stmt);
        }
    }
    
    /**
     * Return all the operations job traces of the given status
     * @param status Status
     * @return OperationsJobTrace[] traces of all operations jobs of the given status
     */
    public OperationsJobTrace[] restoreAllForStatus(JobStatusEnum status) throws PersistenceException {
        // status is dereferenced for its name, so a null status throws before any query runs.
        return super.restoreAllForQuery(RESTORE_ALL_FOR_STATUS,
                OperationsJobTrace[].class, 
                status.getName(), 
                OperationsJobTrace.class);
    }
    
    /**
     * Returns one page of a project's traces: start is the number of rows to skip and count the
     * largest page size, e.g. start 20 and count 10 yield rows 21 to 30.
     */
    public OperationsJobTrace[] restoreAllForProject(Handle projectHandle, 
                                                     int start, 
                                                     int count) 
            throws PersistenceException {
        OperationsJobTrace[] result = null;
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_PROJECT");
            // A scroll-insensitive result set is requested because absolute() positioning below
            // needs a scrollable cursor.
            stmt = getConnection().prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, projectHandle.getId());
            rs = stmt.executeQuery();
            
            // absolute(start) leaves the cursor on row start, and restore's rs.next() then moves
            // to row start+1; start 0 keeps the cursor before the first row, so row 1 comes first.
            if (start == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            
            Persistent target = null;
            // Stops at count rows or when restore returns null because no rows remain; a start
            // beyond the last row simply yields an empty array.
            while (counter < count && (target = restore(rs)) != null) {
                resultList.add(target);
                counter++;
            }
        }
        catch (Exception e) {
            // Unlike insert and update, every exception here, unchecked ones included, is wrapped
            // in PersistenceException.
            throw new PersistenceException("Error restoring object from database", e); 
        }
        finally {
            close(rs, stmt);
        }
        
        result = new OperationsJobTrace[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    /**
     * Return traces to all operations jobs in the workflow case for the job config
     * provided as application-layer identities
     * @param workflowCaseId WorkflowCase database ID
     * @param jobConfigId WorkflowDefinitionJobConfig database ID 
     * @return OperationsJobTrace[] Operations Job traces matching the given workflow case
     * and job config
     */
    public OperationsJobTrace[] restoreAllForWorkflowCaseAndJobConfig(Long workflowCaseId, Long jobConfigId) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_CASE_AND_JOB_CONFIG,
                OperationsJobTrace[].class, 
                workflowCaseId, 
                jobConfigId
        );
    }
    
    /**
     * Return all the Operations Job Traces for a given workflow case as 
     * application-layer identities
     * @param workflowCaseId WorkflowCase database id
     * @return OperationsJobTrace[] traces of operation jobs in the given workflow case
     */
    public OperationsJobTrace[] restoreAllForWorkflowCase(Long workflowCaseId) throws PersistenceException {
        return super.restoreAllForQuery(RESTORE_ALL_FOR_WORKFLOW_CASE,
                OperationsJobTrace[].class, 
                workflowCaseId
        );
    }
    
    /**
     * Returns the latest job trace for a given job/agent
     * @param jobConfigId - Long database ID for job config
     * @param agentId - Long database ID for agent
     * @return OperationsJobTrace single operations job trace of the given job & agent.
     */
    public OperationsJobTrace restoreLatestForJobAndAgent(Long jobConfigId, Long agentId) throws PersistenceException {
        // The query's own text decides which single row counts as latest for the pair of ids.
        return super.restoreSingleForQuery(RESTORE_LATEST_FOR_JOB_AND_AGENT, 
                jobConfigId, 
                agentId
        );
    }
    
    /**
     * Advances the cursor by one row and builds a trace from it, or returns null when no row
     * remains; callers loop on this until null.
     */
    @Override
    public OperationsJobTrace restore(ResultSet rs) throws PersistenceException {
        OperationsJobTrace result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VER");
                String className = rs.getString("CLASS");
                String name = rs.getString("JOB_NAME");
                // A row whose CLASS column names any other class is rejected with an unchecked
                // exception that this method does not catch.
                if (!OperationsJobTrace.class.getName().equals(className)) {
                    throw new IllegalArgumentException("Class from database was not OperationsJobTrace class: " + className);
                }
                
                result = new OperationsJobTrace(false);
                result.setId(id);
                result.setVer(ver);
    
                // The name is injected through JobTrace's metadata rather than
                // OperationsJobTrace's, so the field is looked up on JobTrace.
                ClassMetaData cmd = ClassMetaData.get(JobTrace.class);
                FieldMetaData fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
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

    @Override
    protected void injectStateFromResultSet(ResultSet rs, JobTrace jt) throws SQLException, ClassNotFoundException {
        // Reads every column before injecting anything, so a failed read throws before any field
        // of jt has been changed.
        Timestamp startDate = rs.getTimestamp("START_DATE");
        Timestamp endDate = rs.getTimestamp("END_DATE");
        JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
        // getLong returns 0 for SQL NULL, so the build profile, job config and workflow case
        // handles are always created, with id 0 when the column is empty.
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        Handle buildProfileHandle = new Handle(BuildProfile.class, buildProfileId);

        Long workflowDefinitionJobConfigId = rs.getLong("WORKFLOW_DEF_JOB_CONFIG_ID");
        Handle workflowDefinitionJobConfigHandle = new Handle(WorkflowDefinitionJobConfig.class, 
                workflowDefinitionJobConfigId);

        Long workflowCaseId = rs.getLong("WORKFLOW_CASE_ID");
        Handle workflowCaseHandle = new Handle(WorkflowCase.class, workflowCaseId);

        Handle agentHandle = null;
        Long agentId = rs.getLong("AGENT_ID");
        // wasNull must follow the AGENT_ID read directly, because it reports on the last column
        // read; this makes an empty AGENT_ID leave agentHandle null instead of id 0.
        if (!rs.wasNull()) {
            agentHandle = new Handle(Agent.class, agentId);
        }
        // An empty PRIORITY column reads as 0 and is passed to WorkflowPriorityEnum.getEnum as 0.
        int priorityValue = rs.getInt("PRIORITY");
        WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(priorityValue);

        Integer iteration = rs.getInt("ITERATION");
        
        // Each value is written straight into its private field by name, so renaming a field in
        // OperationsJobTrace or its parents breaks these lookups at run time.
        ClassMetaData md = ClassMetaData.get(OperationsJobTrace.class);
        FieldMetaData fmd = null;
        
        fmd = md.getFieldMetaData("startDate");
        fmd.injectValue(jt, startDate);
        fmd = md.getFieldMetaData("endDate");
        fmd.injectValue(jt, endDate);
        fmd = md.getFieldMetaData("status");
        fmd.injectValue(jt, status);
        fmd = md.getFieldMetaData("buildProfileHandle");
        fmd.injectValue(jt, buildProfileHandle);
        fmd = md.getFieldMetaData("workflowDefinitionJobConfigHandle");
        fmd.injectValue(jt, workflowDefinitionJobConfigHandle);
        fmd = md.getFieldMetaData("workflowCaseHandle");
        fmd.injectValue(jt, workflowCaseHandle);
        fmd = md.getFieldMetaData("agentHandle");
        fmd.injectValue(jt, agentHandle);
        fmd = md.getFieldMetaData("priority");
        fmd.injectValue(jt, priority);
        fmd = md.getFieldMetaData("iteration");
        fmd.injectValue(jt, iteration);
    }
    
    /**
     * Keys naming SQL statements, passed to the inherited restoreAllForQuery and
     * restoreSingleForQuery helpers.
     */
    private static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS";
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE = "RESTORE_ALL_FOR_WORKFLOW_CASE";
    private static final String RESTORE_ALL_FOR_WORKFLOW_CASE_AND_JOB_CONFIG =  "RESTORE_ALL_FOR_WORKFLOW_CASE_AND_JOB_CONFIG";
    private static final String RESTORE_LATEST_FOR_JOB_AND_AGENT = "RESTORE_LATEST_FOR_JOB_AND_AGENT";
}
