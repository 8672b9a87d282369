/*
 * Reads workflow-case summaries for the operations dashboard from SQL statements looked up by key
 * through getStatement. Each public method prepares a statement, runs it, and turns every row it
 * keeps into a WorkflowCaseSummary through restoreWorkflowSummary. It then closes the result set
 * and statement in a finally block and wraps any SQLException in a PersistenceException. The
 * statements prepared here all bind the current user's id. Paging by start and quantity is done in
 * Java by walking and skipping rows, not in the SQL. getWorkflowSummariesCount reuses the same
 * statement builder as the paged getWorkflowSummaries, so its count matches the rows those pages
 * are cut from.
 */
package com.torrotix.anthill3.dashboard.operations;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.ResultSetReader;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.query.QueryResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OperationsDashboardDaoSql extends DaoSql {

    
    /**
     * Statement keys, not SQL: getStatement turns each one into the query text handed to
     * prepareStatement.
     */
    private static final String WORKFLOW_SUMMARY =
        "WORKFLOW_SUMMARY";

    private static final String WORKFLOW_SUMMARY_BY_DATE =
        "WORKFLOW_SUMMARY_BY_DATE";

    private static final String WORKFLOW_SUMMARY_BY_PROJECT =
        "WORKFLOW_SUMMARY_BY_PROJECT";

    private static final String WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE = 
        "WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE";
    
    private static final String WORKFLOW_SUMMARY_BY_WORKFLOW =
        "WORKFLOW_SUMMARY_BY_WORKFLOW";
    
    private static final String PROJECT_WORKFLOW_DASHBOARD_SUMMARY = 
        "PROJECT_WORKFLOW_DASHBOARD_SUMMARY";

    /**
     * Pages over all summaries, or over one project's when projectId is set. A null start begins
     * at the first row and a null quantity takes every remaining row. For example, start 10 and
     * quantity 5 skip rows 0 to 9 and return rows 10 to 14. A quantity of 0 returns an empty
     * array.
     */
    public WorkflowCaseSummary[] getWorkflowSummaries(Long projectId, 
            Integer start, Integer quantity) throws PersistenceException {
         List buildLifeSummaryList = new ArrayList();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = prepareWorkflowSummaryStatement(projectId);
            
            rs = pstmt.executeQuery();
            WorkflowCaseSummary bls;
            
            int rowCount = 0;
            // rs.next() runs before the quantity test, so a full page advances the cursor one
            // extra row before stopping; that row is never read.
            while (rs.next()
                    && (quantity == null
                            || buildLifeSummaryList.size() < quantity.intValue())) {
                // Skipped rows still count toward rowCount, so start is an offset into the full
                // ordered result rather than into the kept rows.
                if (start == null
                        || rowCount >= start.intValue()) {

                    bls = restoreWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
            
        }
        catch (SQLException e) {
            // The finally block below still closes the result set and statement after this is
            // thrown.
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        finally {  
            close(rs, pstmt);
        }
        
        WorkflowCaseSummary[] result = new WorkflowCaseSummary[
                    buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    /**
     * Returns every summary whose dates fall in the statement's range, with no paging. startDate
     * and endDate must be non-null, since getTime is called on both.
     */
    public WorkflowCaseSummary[] getWorkflowSummaries(Long projectId, 
            Date startDate, Date endDate) throws PersistenceException {
                
        List buildLifeSummaryList = new ArrayList();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {

            // The two statements bind parameters in different orders: the project query puts the
            // project id first and the user id fourth, while the date-only query starts with the
            // dates and binds the user id third.
            if (projectId != null) {
                pstmt = getConnection().prepareStatement(
                    getStatement(WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
                
                pstmt.setLong(1, projectId.longValue());
                pstmt.setTimestamp(2, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(3, new Timestamp(endDate.getTime()));
                pstmt.setLong(4, user.getId());
            }
            else {
                pstmt = getConnection().prepareStatement(
                    getStatement(WORKFLOW_SUMMARY_BY_DATE),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);

                pstmt.setTimestamp(1, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(2, new Timestamp(endDate.getTime()));
                pstmt.setLong(3, user.getId());
            }
            rs = pstmt.executeQuery();

            WorkflowCaseSummary bls;
            while (rs.next()) {
                bls = restoreWorkflowSummary(rs);
                buildLifeSummaryList.add(bls);
            }

        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        finally {  
            close(rs, pstmt);
        }
        
        WorkflowCaseSummary[] result = new WorkflowCaseSummary[
                    buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    /**
     * Pages over the runs of one workflow with the same start and quantity rules as the
     * project-based overload. workflowId must be non-null, because it is unboxed when bound.
     */
    public WorkflowCaseSummary[] getWorkflowSummariesByWorkflow(Long workflowId,
            Integer start, Integer quantity) throws PersistenceException {
                
        List workflowCaseSummaryList = new ArrayList();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {

            pstmt = getConnection().prepareStatement(
                    getStatement(WORKFLOW_SUMMARY_BY_WORKFLOW),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, workflowId.longValue());
            pstmt.setLong(2, user.getId());

            rs = pstmt.executeQuery();
            
            WorkflowCaseSummary workflowCaseSummary;
            int rowCount = 0;
            while (rs.next()
                    && (quantity == null
                            || workflowCaseSummaryList.size() < quantity
                                    .intValue())) {

                if (start == null
                        || rowCount >= start.intValue()) {
                    workflowCaseSummary = restoreWorkflowSummary(rs);
                    workflowCaseSummaryList.add(workflowCaseSummary);
                }
                rowCount++;
            }

        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        finally {  
            close(rs, pstmt);
        }
        
        WorkflowCaseSummary[] result = new WorkflowCaseSummary[
                    workflowCaseSummaryList.size()];
        workflowCaseSummaryList.toArray(result);
        return result;
    }

    /**
     * Counts by reading every row of the statement built for getWorkflowSummaries, so the total
     * lines up with the pages that method returns. It returns 0 when no row matches.
     */
    public Integer getWorkflowSummariesCount(Long projectId)
            throws PersistenceException {
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            pstmt = prepareWorkflowSummaryStatement(projectId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        finally {  
            close(rs, pstmt);
        }
        return result;
    }
    
    /**
     * The runs of the operational workflows of the filter's project, workflow and run (each only
     * when set) that the user may read, newest first, one page of them.
     */
    public QueryResult<WorkflowCaseSummary> getAllBuildLifeWorkflowSummariesByFilter(
            OperationsWorkflowCaseSummaryFilter filter) throws PersistenceException {
        // The three handle names pair by position with the project, workflow and case handle
        // values that follow.
        return restorePageForHandles("WORKFLOW_SUMMARY_BY_FILTER", filter,
            new ResultSetReader<WorkflowCaseSummary>() {
                public WorkflowCaseSummary restore(ResultSet rs) throws SQLException {
                    return restoreWorkflowSummary(rs);
                }
            },
            new String[] { "PROJECT_FILTER", "WORKFLOW_FILTER", "CASE_FILTER" },
            filter.getProjectHandle(), filter.getWorkflowHandle(), filter.getWorkflowCaseHandle());
    }
    
    /**
     * Picks the project-scoped or unscoped summary statement and binds its parameters. The caller
     * owns the returned statement and must close it, as both callers do in their finally blocks.
     * The user id is bound last in either case: index 2 with a project and index 1 without.
     */
    private PreparedStatement prepareWorkflowSummaryStatement(Long projectId)
            throws SQLException {
        PreparedStatement pstmt = null;

        if (projectId != null) {
            pstmt = getConnection().prepareStatement(
                    getStatement(WORKFLOW_SUMMARY_BY_PROJECT),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);

            pstmt.setLong(1, projectId.longValue());
            pstmt.setLong(2, user.getId());
        }
        else {
            pstmt = getConnection().prepareStatement(
                    getStatement(WORKFLOW_SUMMARY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE, 
                    ResultSet.CONCUR_READ_ONLY);
            
            pstmt.setLong(1, user.getId());
        }
        return pstmt;
    }
    
    /**
     * Maps the current row only and never moves the cursor, so callers drive iteration. All
     * queries here must expose the same column labels for this shared mapping to work.
     */
    private WorkflowCaseSummary restoreWorkflowSummary(ResultSet rs) 
        throws SQLException {
        
        WorkflowCaseSummary result = null;
        
        // getLong returns 0 for SQL NULL, so a missing id arrives as 0 rather than null.
        Long projectId = Long.valueOf(rs.getLong("PROJECT_ID"));
        String projectName = rs.getString("PROJECT_NAME");
        String status = rs.getString("STATUS");
        Long caseId = Long.valueOf(rs.getLong("CASE_ID"));
        Long workflowId = Long.valueOf(rs.getLong("WORKFLOW_ID"));
        String workflowName = rs.getString("WORKFLOW_NAME");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");
        Timestamp endTimestamp = rs.getTimestamp("END_DATE");
        RequestSourceEnum requestSource = RequestSourceEnum.getEnum(
                rs.getString("REQUESTER_TYPE"));
        
        // A null timestamp stays a null date, for example an END_DATE of a run that has not
        // finished. Other values are copied into plain java.util.Date objects.
        Date startDate = null;
        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }
        
        Date endDate = null;
        if (endTimestamp != null) {
            endDate = new Date(endTimestamp.getTime());
        }
        
        // The status string is turned into a WorkflowStatusEnum only here; the query returns it as
        // text.
        result = new WorkflowCaseSummary(
                projectId, projectName, WorkflowStatusEnum.getEnum(status),
                startDate, endDate, caseId, workflowId, workflowName,
                requestSource);

        return result;
    }

    /**
     * Returns all of one project's dashboard summaries with no paging. This statement binds the
     * user id first and the project id second, unlike the other project queries. projectId must be
     * non-null. A default forward-only result set is enough, since the rows are only walked once.
     */
    public WorkflowCaseSummary[] restoreProjectWorkflowSummary(Long projectId) 
            throws PersistenceException {
        List buildLifeSummaryList = new ArrayList();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(
                    getStatement(PROJECT_WORKFLOW_DASHBOARD_SUMMARY));
            
            pstmt.setLong(1, user.getId());
            pstmt.setLong(2, projectId.longValue());
            
            rs = pstmt.executeQuery();

            while (rs.next()) {
                buildLifeSummaryList.add(restoreWorkflowSummary(rs));
            }

        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring build life summary from database",
                    e);
        }
        finally {  
            close(rs, pstmt);
        }
        
        WorkflowCaseSummary[] result =
                new WorkflowCaseSummary[buildLifeSummaryList.size()];
        
        buildLifeSummaryList.toArray(result);
        return result;
    }
}
