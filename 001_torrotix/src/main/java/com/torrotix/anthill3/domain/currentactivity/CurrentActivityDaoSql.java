/*
 * Builds and runs the queries behind the current activity page. getCurrentActivitySummary
 * assembles its SQL from named statement fragments: a begin fragment, one clause per filter
 * criterion and an end fragment. It binds the inherited user's id and then one value per criterion
 * in the same order, and turns each row into a summary with per-row permission checks, keeping one
 * summary per workflow case. getActivity takes those summaries and adds the active build requests
 * and active jobs, and Assoc places each job. Both methods use the inherited getStatement,
 * getConnection, user and close.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.announcements.Priority;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * DAO to get current workflow activity for display in current activity page
 * 
 */
public class CurrentActivityDaoSql extends DaoSql<CurrentActivity> {

    /**
     * Statement key for main query begin
     */
    private static final String CURRENT_ACTIVITY_SUMMARY_BEGIN =
                "CURRENT_ACTIVITY_SUMMARY_BEGIN";
    
    /**
     * Statement key for main query end
     */
    private static final String CURRENT_ACTIVITY_SUMMARY_END =
                "CURRENT_ACTIVITY_SUMMARY_END";

    /**
     * Statement key for context clause
     */
    private static final String CURRENT_ACTIVITY_CONTEXT_CLAUSE =
                "CURRENT_ACTIVITY_CONTEXT_CLAUSE";

    /**
     * Statement key for project clause
     */
    private static final String CURRENT_ACTIVITY_PROJECT_CLAUSE =
                "CURRENT_ACTIVITY_PROJECT_CLAUSE";

    /**
     * Statement key for workflow clause
     */
    private static final String CURRENT_ACTIVITY_WORKFLOW_CLAUSE =
                "CURRENT_ACTIVITY_WORKFLOW_CLAUSE";

    /**
     * Statement key for environment clause
     */
    private static final String CURRENT_ACTIVITY_ENVIRONMENT_CLAUSE =
                "CURRENT_ACTIVITY_ENVIRONMENT_CLAUSE";

    /**
     * Statement key for status clause
     */
    private static final String CURRENT_ACTIVITY_STATUS_CLAUSE =
                "CURRENT_ACTIVITY_STATUS_CLAUSE";

    /**
     * Statement key for stamp clause
     */
    private static final String CURRENT_ACTIVITY_STAMP_CLAUSE =
                "CURRENT_ACTIVITY_STAMP_CLAUSE";

    /**
     * Statement key for priority clause
     */
    private static final String CURRENT_ACTIVITY_PRIORITY_CLAUSE =
                "CURRENT_ACTIVITY_PRIORITY_CLAUSE";

    /**
     * Statement key for active build requests
     */
    private static final String ACTIVE_BUILD_REQUESTS =
                "ACTIVE_BUILD_REQUESTS";

    /**
     * Statement key for active jobs
     */
    private static final String ACTIVE_JOBS =
                "ACTIVE_JOBS";

    /**
     * Get the current workflow activity summary array by running the query with
     * related query clauses related to query criteria
     */
    public CurrentActivitySummary[] getCurrentActivitySummary(
            CurrentActivityFilter filter) throws PersistenceException {

        // Holds summaries in row order. A summary that replaces an earlier one for the same case
        // is moved to the end.
        List summaryList = new ArrayList();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            
            StringBuilder sql = new StringBuilder(
                        getStatement(CURRENT_ACTIVITY_SUMMARY_BEGIN));
            
            // Appends clauses in the order getFilterCriteria returns them. The binding loop below
            // walks the same list in the same order, so each clause's placeholder gets its value.
            // Repeated criteria of one kind each add their own clause and value.
            for (CurrentActivityFilterCriteria criteria : filter.getFilterCriteria()) {
                switch(criteria.getFilterBy()) {
                    case Context:
                        sql.append(getStatement(CURRENT_ACTIVITY_CONTEXT_CLAUSE));
                        break;
                    case Project:
                        sql.append(getStatement(CURRENT_ACTIVITY_PROJECT_CLAUSE));
                        break;
                    case Workflow:
                        sql.append(getStatement(CURRENT_ACTIVITY_WORKFLOW_CLAUSE));
                        break;
                    case Environment:
                        sql.append(getStatement(CURRENT_ACTIVITY_ENVIRONMENT_CLAUSE));
                        break;
                    case Status:
                        sql.append(getStatement(CURRENT_ACTIVITY_STATUS_CLAUSE));
                        break;
                    case Stamp:
                        sql.append(getStatement(CURRENT_ACTIVITY_STAMP_CLAUSE));
                        break;
                    case Priority:
                        sql.append(getStatement(CURRENT_ACTIVITY_PRIORITY_CLAUSE));
                        break;
                }
            }

            
            sql.append(getStatement(CURRENT_ACTIVITY_SUMMARY_END));
            
            // JDBC parameter positions start at 1
            int curPos = 1;
            
            // Only rs.next is used on this result set, so rows are read forward only.
            pstmt = getConnection().prepareStatement(sql.toString(),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            
            // first parameter is the current user's id
            pstmt.setLong(curPos++, user.getId());

            // other parameters are for matching criteria
            for (CurrentActivityFilterCriteria criteria : filter.getFilterCriteria()) {

                switch (criteria.getFilterBy()) {
                    case Context:
                        // A Context value is parsed as a number. Non-numeric text throws
                        // NumberFormatException, which the SQLException catch does not wrap, but
                        // the finally block still runs.
                        Long id = criteria.getFilterValue() == null ? null : 
                                Long.valueOf(criteria.getFilterValue());
                        
                        DaoSql.DaoSqlHelper.setLong(pstmt, curPos++, id);
                        break;

                    case Project:
                    case Workflow:
                    case Environment:
                    case Status:
                    case Stamp:
                        // All five text criteria bind the user's pattern after it passes through
                        // getLowerCaseSqlLikePatternForUserPattern.
                        pstmt.setString(curPos++, getLowerCaseSqlLikePatternForUserPattern(
                                                    criteria.getFilterValue()));
                        break;
                    
                    case Priority:
                        // Turns a priority name into its numeric id. A null value, or a lookup
                        // that returns null, binds a null id.
                        Priority priority = criteria.getFilterValue() == null ? null : 
                                Priority.getForName(criteria.getFilterValue());
                        Integer priorityId = priority == null ? null : Integer.valueOf(priority.getId());
                        
                        DaoSql.DaoSqlHelper.setInteger(pstmt, curPos++, priorityId);
                        break;

                }
            }

            rs = pstmt.executeQuery();
            // use a map to ensure uniqueness of cases, preferring the entry that can abort
            HashMap summaryMap = new HashMap();
            // Keeps one summary per case id. For example, if case 7 returns a row that cannot
            // abort and then one that can, the second replaces the first. In the reverse order the
            // later row is skipped. When two rows can both abort, the first one is kept.
            while (rs.next()) {
                CurrentActivitySummary summary = restoreWorkflowActivitySummary(rs);
                
                CurrentActivitySummary existingSummary = (CurrentActivitySummary) summaryMap
                        .get(summary.getCaseId());
                if (existingSummary != null) {
                    if (existingSummary.getCanAbort() == false && summary.getCanAbort() == true) {
                        summaryMap.put(summary.getCaseId(), summary);
                        // The list holds the same object that the map returned, so it is removed
                        // before the replacement is appended.
                        summaryList.remove(existingSummary);
                        summaryList.add(summary);
                    }
                    continue;
                }

                summaryMap.put(summary.getCaseId(), summary);
                summaryList.add(summary);
            }
        }
        catch (SQLException e) {
            // Only SQLException is wrapped here. The finally block closes the result set and
            // statement on every path.
            throw new PersistenceException("Error restoring workflow summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        // When no rows match, the result is a zero-length array, not null.
        CurrentActivitySummary[] result = new CurrentActivitySummary[summaryList.size()];
        summaryList.toArray(result);
        
        return result;
    }
    
    /**
     * The current activity: the workflow runs of getCurrentActivitySummary, the build requests
     * still in progress of the workflows the user may read, and the jobs not ended, each with the
     * run or request it belongs to (Assoc drops those of runs and requests not listed) or else
     * listed apart.
     */
    public Activity getActivity(CurrentActivityFilter filter) throws PersistenceException {
        // LinkedHashMap keeps the summary order and is keyed by case id, which the summaries have
        // already made unique. Each run is colored by its workflow status.
        Map<Long, ActiveWorkflow> id2workflow = new LinkedHashMap<Long, ActiveWorkflow>();
        for (CurrentActivitySummary summary : getCurrentActivitySummary(filter)) {
            id2workflow.put(summary.getCaseId(),
                new ActiveWorkflow(summary.getCaseId(), NameColor.create(summary.getStatus())));
        }
        Map<Long, ActiveBuildRequest> id2request = new LinkedHashMap<Long, ActiveBuildRequest>();
        List<ActiveJob> miscJobs = new ArrayList<ActiveJob>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The build request statement is bound only with the user's id.
            pstmt = getConnection().prepareStatement(getStatement(ACTIVE_BUILD_REQUESTS));
            pstmt.setLong(1, user.getId());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong("ID");
                id2request.put(id, new ActiveBuildRequest(id,
                    NameColor.create(BuildRequestStatusEnum.getEnum(rs.getString("STATUS")))));
            }
            // Closes the first pair before the variables are reused. The finally block only sees
            // the second pair, so without this call the first statement would stay open.
            close(rs, pstmt);
            
            // The active jobs statement takes no parameters.
            pstmt = getConnection().prepareStatement(getStatement(ACTIVE_JOBS));
            rs = pstmt.executeQuery();
            while (rs.next()) {
                ActiveJob job = new ActiveJob(rs.getLong("ID"), rs.getString("JOB_NAME"),
                    NameColor.create(JobStatusEnum.getEnum(rs.getString("STATUS"))));
                // Both link columns are read as nullable Longs.
                Long caseId = Sql.getLong(rs, "WORKFLOW_CASE_ID");
                Long requestId = Sql.getLong(rs, "REQUEST_ID");
                // A case id wins over a request id. For example, a job with case 12 and request 5
                // goes under WORKFLOW 12. A job with neither becomes MISC, keyed by its own job
                // id.
                Assoc assoc = caseId != null ? new Assoc(Assoc.Type.WORKFLOW, caseId)
                    : requestId != null ? new Assoc(Assoc.Type.REQUEST, requestId)
                    : new Assoc(Assoc.Type.MISC, rs.getLong("ID"));
                // Both maps are fully filled before the first job row is read, so every lookup
                // sees all listed runs and requests.
                assoc.associate(job, id2request, id2workflow, miscJobs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring current activity from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        // Passes the map value views, which keep insertion order.
        return new Activity(id2request.values(), id2workflow.values(), miscJobs);
    }
    
    /**
     * Create and restore the workflow activity summary object from the current position of 
     * the given ResultSet
     */
    private CurrentActivitySummary restoreWorkflowActivitySummary(
            ResultSet rs) throws SQLException, PersistenceException {
        
        CurrentActivitySummary result = null;

        // attributes related to a build request or a build life
        Long requestId = DaoSql.DaoSqlHelper.readLong(rs, "REQUEST_ID");
        // The request columns describe the build request or build life that a workflow run belongs
        // to.
        RequestSourceEnum requestSource = RequestSourceEnum.getEnum(rs
                    .getString("REQUESTER_TYPE"));
        BuildRequestStatusEnum requestStatus = BuildRequestStatusEnum.getEnum(rs
                    .getString("REQUEST_STATUS"));
        Long requestContextId = DaoSql.DaoSqlHelper.readLong(rs, "REQUEST_CONTEXT_ID");
        Long buildLifeId = DaoSql.DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
        Long projectId = DaoSql.DaoSqlHelper.readLong(rs, "PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");

        // attributes related to workflow life
        Long caseId = DaoSql.DaoSqlHelper.readLong(rs, "CASE_ID");
        Long workflowId = DaoSql.DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String status = rs.getString("STATUS");
        String latestStamp = rs.getString("LATEST_STAMP_VALUE");
        // Under JDBC, getInt returns 0 for SQL NULL, so a missing priority reaches
        // WorkflowPriorityEnum.getEnum as 0.
        int priority = rs.getInt("PRIORITY");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");

        // attributes related to workflow request
        Long envId = DaoSql.DaoSqlHelper.readLong(rs, "ENV_ID");
        String envName = rs.getString("ENV_NAME");
        
        Handle workflowHandle = new Handle(Workflow.class, workflowId);
        Handle envHandle = new Handle(ServerGroup.class, envId);

        // Requires execute permission on the workflow and read permission on the environment. Both
        // checks run again for every row.
        boolean hasPermission = 
            Authority.getInstance().hasPermission(workflowHandle, 
                "execute") 
            && Authority.getInstance().hasPermission(envHandle, 
                "read");
        
        // Prioritizing also needs the global PRIORITIZE_WORKFLOW function, on top of the row
        // permission.
        boolean canPrioritize = hasPermission &&
            SystemFunction.hasPermission(SystemFunction.PRIORITIZE_WORKFLOW);

        // Copies the Timestamp into a plain Date. A null start date stays null.
        Date startDate = null;
        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }
        
        // The same hasPermission value fills two consecutive constructor arguments.
        result = new CurrentActivitySummary(
                requestId, requestSource, requestStatus, 
                requestContextId, buildLifeId, projectId, 
                projectName, caseId, workflowId, 
                workflowName, envId, 
                envName, WorkflowStatusEnum.getEnum(status), 
                latestStamp, WorkflowPriorityEnum.getEnum(priority), 
                startDate, hasPermission, hasPermission, 
                canPrioritize);
        
        return result;
    }
}
