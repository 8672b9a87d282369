/*
 * Persists VanillaJobTrace objects through JDBC and reads them back. Insert and update bind the
 * trace's fields in the order of a named SQL statement, then store the trace's properties and step
 * traces. Update uses the stored version for optimistic locking. Reads go through restore, which
 * takes the identity columns of one row and hands the rest to injectStateFromResultSet. The query
 * methods select by status, build life, project, requester, profile or age, and several of them
 * page with a scrollable cursor. Every method gets its SQL by key from getStatement and closes its
 * statement and result set in a finally block.
 */
package com.torrotix.anthill3.domain.jobtrace.vanilla;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceDaoSql;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.ArrayUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data access object for VanillaJobTrace rows; it adds paging, counting and id queries to the
 * generic restoreAllForQuery and restoreSingleForQuery helpers of its parent.
 */
public class VanillaJobTraceDaoSql extends JobTraceDaoSql<VanillaJobTrace> {
    private static Logger log = Logger.getLogger(VanillaJobTraceDaoSql.class);

    /**
     * Keys passed to getStatement to look up SQL text; some methods below pass their keys as
     * string literals instead.
     */
    private static final String RESTORE_ALL_FOR_STATUS = "RESTORE_ALL_FOR_STATUS"; 
    private static final String RESTORE_ALL_MISC_JOB_TRACE = "RESTORE_ALL_MISC_JOB_TRACE";
    private static final String RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT = "RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_PROFILE_AND_CLASS = "RESTORE_ALL_FOR_PROFILE_AND_CLASS";
    private static final String GET_IDS_MISC_FOR_PROJECT = "GET_IDS_MISC_FOR_PROJECT";
    private static final String RESTORE_ALL_GLOBAL_MISC_JOB_TRACES = "RESTORE_ALL_GLOBAL_MISC_JOB_TRACES";
    
    
    /**
     * Writes a new row for the trace with the id and version it already carries, then writes its
     * property map and step trace list. Runtime exceptions pass through unchanged; any other
     * exception is logged and rethrown wrapped in a PersistenceException.
     */
    @Override
    public void insert(VanillaJobTrace target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        ClassMetaData md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        
        try {
            // insert into table
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            
            // Each bind uses ++col, so the position follows the placeholder order of the INSERT
            // statement; every null branch still advances col, so later columns never shift.
            int col = 0;
            long id = target.getId();
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, target.getVer());
            stmt.setString(++col, target.getClass().getName());
            
            DaoSql.DaoSqlHelper.setTimestamp(stmt, ++col, target.getStartDate());
           
            DaoSql.DaoSqlHelper.setTimestamp(stmt, ++col, target.getEndDate());
            
            if (target.getStatus() != null) {
                stmt.setString(++col, target.getStatus().getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            // The requester handle is read through field metadata, not a getter; a missing handle
            // still fills both the class-name and id slots with typed nulls so the two-column
            // layout holds.
            fmd = md.getFieldMetaData("requesterHandle");
            handle = (Handle) fmd.extractValue(target);
            
            if (handle != null) {
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
                stmt.setNull(++col, Types.NUMERIC);
            }
            
            fmd = md.getFieldMetaData("requesterType");
            RequestSourceEnum type = 
                (RequestSourceEnum) fmd.extractValue(target);
            
            if (type != null) {
                stmt.setString(++col, type.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getProject());
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getBuildProfileHandle());
            
            // These slots get the same fixed values on every insert, whatever the target holds;
            // the job name sits between them in this statement's order.
            stmt.setNull(++col, Types.NUMERIC);
            
            stmt.setString(++col, target.getName());
            
            stmt.setNull(++col, Types.NUMERIC);
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getAgent());
            
            stmt.setInt(++col, -1);
            
            stmt.setInt(++col, target.getPriority().getId());
            
            // The child data is stored only after the main row is written; a failure there is
            // still wrapped and rethrown, as for the main insert.
            stmt.executeUpdate();
            
            storeJobTracePropMap(target);
            
            storeJobTraceStepTraceList(target);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Runs on success and failure alike, so the statement is closed even when binding
            // throws midway.
            close(stmt);
        }
    }

    
    /**
     * Rewrites the row and bumps its version by one. The bind order differs from insert (the name
     * comes third here), so each method must follow its own statement's placeholders.
     */
    @Override
    public void update(VanillaJobTrace target) throws PersistenceException {
        // Example: a trace read at version 4 is written as version 5, and the statement is told to
        // match version 4.
        long oldVer = target.getVer();
        long newVer = oldVer + 1;
        
        ClassMetaData md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        Handle handle = null;
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            // update table
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            int col = 0;
            long id = target.getId();
            
            stmt.setLong(++col, newVer);
            stmt.setString(++col, target.getClass().getName());
            stmt.setString(++col, target.getName());
            
            DaoSql.DaoSqlHelper.setTimestamp(stmt, ++col, target.getStartDate());
            
            DaoSql.DaoSqlHelper.setTimestamp(stmt, ++col, target.getEndDate());
            
            if (target.getStatus() != null) {
                stmt.setString(++col, target.getStatus().getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            fmd = md.getFieldMetaData("requesterHandle");
            handle = (Handle) fmd.extractValue(target);
            
            if (handle != null) {
                stmt.setString(++col, handle.getTargetClass().getName());
                stmt.setLong(++col, handle.getId());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
                stmt.setNull(++col, Types.NUMERIC);
            }
            
            fmd = md.getFieldMetaData("requesterType");
            RequestSourceEnum type = 
                (RequestSourceEnum) fmd.extractValue(target);
            
            if (type != null) {
                stmt.setString(++col, type.getName());
            }
            else {
                stmt.setNull(++col, Types.VARCHAR);
            }
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getProject());
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getBuildProfileHandle());
            
            stmt.setNull(++col, Types.NUMERIC);
            
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.getAgent());
            
            stmt.setInt(++col, -1);
            
            stmt.setInt(++col, target.getPriority().getId());
            
            // The id and the version the caller read are bound last, as the values that pick which
            // row to change.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            
            updateCount = stmt.executeUpdate();
            // No row changed means the id and old version matched nothing: another writer already
            // moved the version on, or the row is gone. Example: two copies read at version 4; the
            // first update makes it 5, so the second, still matching 4, updates 0 rows and fails
            // here.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is raised only after the row update succeeds, so a failed
            // update leaves the object at its old version.
            target.setVer(newVer);
            
            // The child data is stored after the version bump; if it fails, the object already
            // carries the new version.
            storeJobTracePropMap(target);
            
            storeJobTraceStepTraceList(target);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            PersistenceException ex = new PersistenceException(
                    "Error storing object in database: " + e.toString(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(stmt);
        }
    }
    
    
    /**
     * Passes the status name and the VanillaJobTrace class as query parameters to the inherited
     * helper; a null status would fail on getName.
     */
    public VanillaJobTrace[] restoreAllForStatus(JobStatusEnum status) 
            throws PersistenceException {
        
        return super.restoreAllForQuery(RESTORE_ALL_FOR_STATUS, 
                VanillaJobTrace[].class, 
                status.getName(), 
                VanillaJobTrace.class);
    }
    
    
    /**
     * Returns at most count traces from the build-life query, starting after the first start rows.
     * The cursor is scroll-insensitive so it can jump to a row.
     */
    public VanillaJobTrace[] restoreAllForBuildLife(Handle buildProfileHandle, 
            int start, int count) throws PersistenceException {
        VanillaJobTrace[] result = null;
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_BUILD_LIFE");
            
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, buildProfileHandle.getId());
            
            rs = stmt.executeQuery();
            
            // absolute(start) places the cursor on row start (1-based), and restore's next() then
            // reads row start + 1. Example: start 10 and count 5 give rows 11 to 15; start 0 gives
            // rows 1 to 5.
            if (start == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            Persistent target = null;
            
            // restore returns null once the rows run out, which ends the loop early when fewer
            // than count rows remain; a count of 0 yields an empty array.
            while ((target = restore(rs)) != null) {
                if (counter < count) {
                    resultList.add(target);
                    counter++;
                }
                else {
                    break;
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        // The raw list is copied into a typed array; it holds only what restore produced, so it is
        // empty when nothing matched.
        result = new VanillaJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Restores all server wide misc job traces older than the given date.
     * 
     * @param date the date in question
     * @return the matching server wide misc job traces
     * @throws PersistenceException
     */
    public VanillaJobTrace[] restoreGlobalMiscOlderThan(Date date) 
            throws PersistenceException {
        // The date is turned into a JDBC Timestamp so the query can compare it as a time value.
        Timestamp ts = new Timestamp(date.getTime());
        
        return super.restoreAllForQuery(RESTORE_ALL_GLOBAL_MISC_JOB_TRACES, 
                VanillaJobTrace[].class, 
                ts);
    }
    
    
    /**
     * Same paging as restoreAllForBuildLife, run on the project query with the project's id.
     * Example: start 0 and count 20 return the first 20 rows at most.
     */
    public VanillaJobTrace[] restoreAllForProject(Handle projectHandle, 
            int start, int count) throws PersistenceException {
        VanillaJobTrace[] result = null;
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = getStatement("RESTORE_ALL_JOB_TRACES_FOR_PROJECT");
            
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, projectHandle.getId());
            
            rs = stmt.executeQuery();
            
            if (start == 0) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(start);
            }
            
            int counter = 0;
            Persistent target = null;
            
            while ((target = restore(rs)) != null) {
                if (counter < count) {
                    resultList.add(target);
                    counter++;
                }
                else {
                    break;
                }
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        result = new VanillaJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Looks up one trace for the requester; the handle's target class and the handle itself are
     * passed as the query's two parameters.
     */
    public VanillaJobTrace restoreForRequester(Handle requester)
            throws PersistenceException {
        
        return super.restoreSingleForQuery("RESTORE_JOB_TRACE_FOR_REQUESTER", 
                requester.getTargetClass(), 
                requester);
    }
    
    
    /**
     * Runs the same requester query as restoreForRequester but returns every match as an array.
     */
    public VanillaJobTrace[] restoreAllForRequester(Handle requester)
            throws PersistenceException {
        
        return super.restoreAllForQuery("RESTORE_JOB_TRACE_FOR_REQUESTER", 
                VanillaJobTrace[].class,
                requester.getTargetClass(), 
                requester);
    }
    
    
    /**
     * Pages through the misc-trace query bound to the inherited user's id. A null quantity means
     * no limit, and a null or non-positive start reads from the first row.
     */
    public VanillaJobTrace[] restoreAllMisc(Integer start, Integer quantity) 
            throws PersistenceException {
        
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACE);
            
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, user.getId());
            
            rs = stmt.executeQuery();
            
            // After executeQuery the cursor already sits before the first row, so no positioning
            // is needed when nothing is skipped. Example: start 3 reads from row 4.
            if (start != null && start > 0) {
                // skip the first start rows
                rs.absolute(start);
            }
            
            Persistent result = null;
            
            // restore runs before the quantity test, so one row past the limit is read and dropped
            // when the limit is hit. Example: a quantity of 0 returns an empty array.
            while ((result = restore(rs)) != null &&
                   (quantity == null || resultList.size() < quantity)) {
                resultList.add(result);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        VanillaJobTrace[] resultArray = new VanillaJobTrace[resultList.size()];
        resultList.toArray(resultArray);
        
        return resultArray;
    }
    
    
    /**
     * Pages through misc traces for a project, or through the user-wide misc query when
     * projectHandle is null, using the same start and quantity rules as restoreAllMisc.
     */
    public VanillaJobTrace[] restoreAllMiscForProject(Handle projectHandle,
            Integer start, Integer quantity) throws PersistenceException {
        
        VanillaJobTrace[] result = null;
        List resultList = new ArrayList();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // A null project falls back to the same query and user binding as restoreAllMisc, so
            // both methods page over the same rows in that case.
            if (projectHandle != null) {
                String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT);
                
                stmt = getConnection().prepareStatement(sql, 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, 
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, projectHandle.getId());
            }
            else {
                String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACE);
            
                stmt = getConnection().prepareStatement(sql, 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, 
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, user.getId());
            }
            
            rs = stmt.executeQuery();
            
            if (start != null && start > 0) {
                // skip the first start rows
                rs.absolute(start);
            }
            else {
                // The cursor is reset to before the first row so the loop starts at row 1 when
                // nothing is skipped.
                rs.beforeFirst();
            }
            
            Persistent target = null;
            
            while ((target = restore(rs)) != null &&
                   (quantity == null || resultList.size() < quantity)) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        result = new VanillaJobTrace[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    
    /**
     * Counts the rows that restoreAllMiscForProject would page over, choosing the query the same
     * way, so a caller can size its pages from it.
     */
    public Integer getAllMiscCountForProject(Handle projectHandle) throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result;
        
        try {
            if (projectHandle != null) {
                String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACES_FOR_PROJECT);
                
                stmt = getConnection().prepareStatement(sql, 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, 
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, projectHandle.getId());
            }
            else {
                String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACE);
            
                stmt = getConnection().prepareStatement(sql, 
                        ResultSet.TYPE_SCROLL_INSENSITIVE, 
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, user.getId());
            }
            rs = stmt.executeQuery();
            // Moving to the last row and reading its number gives the row count without restoring
            // any trace; with no rows, last() finds no row and getRow returns 0.
            rs.last();
            result = rs.getRow();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    

    /**
     * Counts the user-wide misc traces by moving to the last row of the same query restoreAllMisc
     * uses, giving 0 when there are none.
     */
    public Integer getAllMiscCount() throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result;
        
        try {
            String sql = getStatement(RESTORE_ALL_MISC_JOB_TRACE);
            
            stmt = getConnection().prepareStatement(sql, 
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, user.getId());
            rs = stmt.executeQuery();
            rs.last();
            
            result = rs.getRow();
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring object from database: " + e.getMessage(), 
                    e);

            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    
    /**
     * Advances the cursor one row and builds a trace from it, or returns null when no row is left;
     * the paging loops above rely on that null to stop. Identity and name are set here; the other
     * state comes from injectStateFromResultSet.
     */
    @Override
    public VanillaJobTrace restore(ResultSet rs) throws PersistenceException {
        VanillaJobTrace result = null;
        
        try {
            // get the next result in the ResultSet
            if (rs.next()) {
                Long id = rs.getLong("ID");
                
                long ver = rs.getLong("VER");
                
                // test the class
                String className = rs.getString("CLASS");
                
                String name = rs.getString("JOB_NAME");
                
                // A row whose CLASS column names any other class is rejected with an
                // IllegalArgumentException, which is not caught below and reaches the caller as
                // is.
                if (!VanillaJobTrace.class.getName().equals(className)) {
                    throw new IllegalArgumentException(
                        "Class from database was not VanillaJobTrace class: " +
                        String.valueOf(className));
                }
                
                // create and initialize the new VanillaJobTrace
                result = new VanillaJobTrace(false);
                result.setId(id);
                
                result.setVer(ver);
                
                // The name is injected through the field metadata of JobTrace rather than
                // VanillaJobTrace, and without a setter.
                ClassMetaData cmd = ClassMetaData.get(JobTrace.class);
                FieldMetaData fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // Must run while the cursor is still on this row, since it reads the remaining
                // columns from the same position.
                injectStateFromResultSet(rs, result);
            }
            
            // else - there are no more records to return
            
            // return the new object, or null if there are no more records
            return result;
        }
        catch (ClassNotFoundException e) {
            PersistenceException ex = 
                new PersistenceException("Error restoring object: " + 
                        e.getMessage(), e);
            log.error(ex.getMessage(), e);
            
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: " + 
                    e.getMessage(), e);
        
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    
    /**
     * Reads the state columns of the current row into local values, turning database nulls into
     * null handles or enums, and then injects every value into the trace through field metadata.
     */
    @Override
    public void injectStateFromResultSet(ResultSet rs, JobTrace trace) 
            throws SQLException, ClassNotFoundException {
        // restore all attributes
        Timestamp startDate = rs.getTimestamp("START_DATE");
        
        Timestamp endDate = rs.getTimestamp("END_DATE");
        
        JobStatusEnum status = JobStatusEnum.getEnum(rs.getString("STATUS"));
        
        // restore requester handle
        String requesterClassName = rs.getString("REQUESTER_CLASS");
        // getLong returns 0 for a NULL column, so the requester handle is built only when a class
        // name is present; the class name alone decides whether there is a requester.
        Long requesterId = rs.getLong("REQUESTER_ID");
        Handle requesterHandle = null;
        
        if (requesterClassName != null) {
            requesterHandle = new Handle(requesterClassName, requesterId);
        }
        
        // restore requester type
        RequestSourceEnum requesterType = null;
        String requesterTypeName = rs.getString("REQUESTER_TYPE");
        if (requesterTypeName != null) {
            requesterType = RequestSourceEnum.getEnum(requesterTypeName);
        }
        
        // restore project handle
        Long projectId = rs.getLong("PROJECT_ID");
        // wasNull reports on the column read last, so it must follow the getLong for that same
        // column directly; the handle built from the 0 placeholder is dropped when the column was
        // NULL.
        Handle projectHandle = new Handle(Project.class, projectId);
        if (rs.wasNull()) {
            projectHandle = null;
        }
        
        // restore build profile handle
        Long buildProfileId = rs.getLong("BUILD_PROFILE_ID");
        Handle buildProfileHandle = new Handle(BuildProfile.class, buildProfileId);
        if (rs.wasNull()) {
            buildProfileHandle = null;
        }
        
        // restore agent handle
        Handle agentHandle = null;
        // Unlike the handles above, the agent handle is created only after wasNull confirms a
        // value, so no placeholder handle is built.
        Long agentId = rs.getLong("AGENT_ID");
        if (!rs.wasNull()) {
            agentHandle = new Handle(Agent.class, agentId);
        }
        
        // getInt returns 0 for a NULL column, and that value is handed to
        // WorkflowPriorityEnum.getEnum as is.
        int priorityValue = rs.getInt("PRIORITY"); 
        WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(priorityValue);
        
        // All columns are read before any value is injected, so a failed read leaves the trace
        // unchanged by this method.
        ClassMetaData md = ClassMetaData.get(VanillaJobTrace.class);
        FieldMetaData fmd = null;
        
        fmd = md.getFieldMetaData("startDate");
        fmd.injectValue(trace, startDate);
        
        fmd = md.getFieldMetaData("endDate");
        fmd.injectValue(trace, endDate);
        
        fmd = md.getFieldMetaData("status");
        fmd.injectValue(trace, status);
        
        fmd = md.getFieldMetaData("requesterHandle");
        fmd.injectValue(trace, requesterHandle);
        
        fmd = md.getFieldMetaData("requesterType");
        fmd.injectValue(trace, requesterType);
        
        fmd = md.getFieldMetaData("projectHandle");
        fmd.injectValue(trace, projectHandle);
        
        fmd = md.getFieldMetaData("buildProfileHandle");
        fmd.injectValue(trace, buildProfileHandle);

        fmd = md.getFieldMetaData("agentHandle");
        fmd.injectValue(trace, agentHandle);
        
        fmd = md.getFieldMetaData("priority");
        fmd.injectValue(trace, priority);
    }
    

    /**
     * Passes the profile handle and the VanillaJobTrace class as the two query parameters,
     * limiting the results to vanilla traces of that profile.
     */
    public VanillaJobTrace[] restoreAllForProfile(Handle profileHandle)
            throws PersistenceException {
        
        return super.restoreAllForQuery(RESTORE_ALL_FOR_PROFILE_AND_CLASS,
                VanillaJobTrace[].class,
                profileHandle,
                VanillaJobTrace.class);
    }
    
    
    /**
     * Extracts (and returns) the IDs of all miscellaneous jobs (via a database 
     * query) whose project handle matches the given handle.
     *
     * @param handle the project handle in question
     * @return the IDs of any miscellaneous jobs, if any.
     * @throws PersistenceException
     */
    public long[] getIdsMiscForProject(Handle handle) 
            throws PersistenceException {
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        long[] result;

        try {
            // The buffer starts with room for 16 ids; before each write, ArrayUtil.ensure is given
            // the current length and a need for one more slot, and its result replaces the buffer.
            long[] buf = new long[16];
            int len = 0;
            
            stmt = getConnection().prepareStatement(getStatement(GET_IDS_MISC_FOR_PROJECT));
            
            stmt.setLong(1, handle.getId());
            
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                long id = rs.getLong(1);
                
                buf = ArrayUtil.ensure(buf, len, 1);
                buf[len++] = id;
            }
            
            // The buffer is cut down to the len ids actually read, so a query with no rows returns
            // an empty array.
            result = ArrayUtil.resize(buf, len);
        }
        catch (SQLException e) {
            // Unlike the other read methods, this one wraps the SQL error without logging it
            // first.
            throw new PersistenceException("Error restoring object", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
}
