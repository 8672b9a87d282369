/*
 * Loads dashboard summaries (status history, active jobs, build life runs and activity, build
 * requests, stamps, build lives, issues, report artifacts) by running SQL whose text comes from
 * the inherited getStatement lookup and turning each row into a summary object. Most public
 * methods follow one path: a private helper picks a statement key or splices optional filter
 * fragments into a template and binds parameters in fragment order; the caller executes it, skips
 * and caps rows for paging, and passes each row to a private restore method. Many queries bind the
 * inherited user field's id, usually last. Statements and result sets are closed in finally
 * blocks, and SQLException is mostly wrapped in PersistenceException.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.ResultSetReader;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data access for the dashboard, typed on Dashboard through DaoSql; besides the logger and key
 * constants it keeps no fields of its own, so the methods shown each prepare, run and close their
 * own statements on the connection from getConnection.
 */
public class DashboardDaoSql
extends DaoSql<Dashboard> {

    /**
     * Used only by the preflight query, to log each bound parameter at debug level.
     */
    private static final Logger log = Logger.getLogger(DashboardDaoSql.class);
    
    /**
     * Each constant holds a key passed to getStatement to fetch SQL text; the string value, not
     * the field name, is what gets looked up, so renaming a field changes nothing while changing a
     * value points the code at different SQL.
     */
    private static final String SINGLE_STATUS_SUMMARY_FOR_PROJECT = 
        "SINGLE_STATUS_SUMMARY_FOR_PROJECT";

    private static final String SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS = 
        "SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS";

    private static final String SINGLE_STATUS_SUMMARY_FOR_WORKFLOW = 
        "SINGLE_STATUS_SUMMARY_FOR_WORKFLOW";
    
    private static final String STATUS_SUMMARY_HISTORY = 
        "STATUS_SUMMARY_HISTORY";
    
    private static final String PROJECT_STATUS_SUMMARY_HISTORY = 
        "PROJECT_STATUS_SUMMARY_HISTORY";
    
    private static final String PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY = 
        "PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY";
    
    private static final String ALL_STATUS_SUMMARY_HISTORY = 
        "ALL_STATUS_SUMMARY_HISTORY";
    
    private static final String ACTIVE_JOBS_BY_STATUS =
            "ACTIVE_JOBS_BY_STATUS";
    
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY = 
    		"ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY"; 

    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE = 
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE"; 

    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT = 
		"ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT"; 
    
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE = 
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE"; 
    
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW = 
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW";
    
    private static final String ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW = 
        "ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW";
    
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY"; 

    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE"; 

    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT"; 
    
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE"; 
    
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW";
    
    private static final String ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW = 
        "ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW";
    
	private static final String ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY = 
			"ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY";
	
	private static final String RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY = 
	        "RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY";

	private static final String BUILD_LIFE_STAMP_SUMMARY = 
	        "BUILD_LIFE_STAMP_SUMMARY";
	
    private static final String GET_BUILD_LIFE_SUMMARY_BY_ID = "GET_BUILD_LIFE_SUMMARY_BY_ID";
    
    private static final String GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES = "GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES";
    
    private static final String GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES = "GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES";

    private static final String GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES = "GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES";
    
    /**
     * Keys for WHERE fragments that the build life summary helpers add only when the matching
     * argument is set; each of these four fragments takes one parameter, bound in the order the
     * fragments were added.
     */
    private static final String PROJECT_FILTER = "PROJECT_FILTER";
    
    private static final String WORKFLOW_FILTER = "WORKFLOW_FILTER";
    
    private static final String STAMP_FILTER = "STAMP_FILTER";
    
    private static final String STATUS_FILTER = "STATUS_FILTER";
    
    private static final String PROPS_COUNT = "PROPS_COUNT";
    
    private static final String PROPS_NAME_VALUE = "PROPS_NAME_VALUE";

    private static final String STATUS_NAME_FILTER = "STATUS_NAME_FILTER";

    /**
     * Both date keys have values ending in _FILTER, unlike their field names, and the dates
     * template uses tokens with that same spelling.
     */
    private static final String BL_BEFORE_DATE = "BL_BEFORE_DATE_FILTER";
    
    private static final String BL_AFTER_DATE = "BL_AFTER_DATE_FILTER";
    
    private static final String SCHEDULED_BEFORE_DATE = "SCHEDULED_BEFORE_DATE";
    
    private static final String SCHEDULED_AFTER_DATE = "SCHEDULED_AFTER_DATE";

    private static final String SEARCH_BR_SUMMARY_BY_WORKFLOW = "SEARCH_BR_SUMMARY_BY_WORKFLOW";

    /**
     * Looked up as ARTIFACT_SUMMARY, not by the field name.
     */
    private static final String GET_ARTIFACT_SUMMARY = "ARTIFACT_SUMMARY";
    
    /**
     * Dashboard summaries for a folder or a project; both statements bind the user id first and
     * the folder or project id second.
     */
    private static final String FOLDER_WORKFLOW_DASHBOARD_SUMMARY = "FOLDER_WORKFLOW_DASHBOARD_SUMMARY";
    
    private static final String PROJECT_WORKFLOW_DASHBOARD_SUMMARY = "PROJECT_WORKFLOW_DASHBOARD_SUMMARY";
    
    /**
     * Issue queries; their reader groups consecutive rows with the same ISSUE_ID into one issue
     * and reads a build life summary from every row.
     */
    private static final String PROJECT_ISSUE_BUILD_LIFE_SUMMARY = "PROJECT_ISSUE_BUILD_LIFE_SUMMARY";
    
    private static final String WORKFLOW_ISSUE_BUILD_LIFE_SUMMARY = "WORKFLOW_ISSUE_BUILD_LIFE_SUMMARY";

    private static final String LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS = "LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS";

    /**
     * Base queries and fragments for the paged QueryFilter methods: a FILTER fragment is appended
     * once per recognized filter field and binds one value, and an ORDER fragment followed by ASC
     * or DESC is appended after them; BUILDLIFE_SUMMARY serves a project and
     * BUILDLIFE_SUMMARY_FOR_WORKFLOW a workflow.
     */
    private static final String BUILDLIFE_SUMMARY = "BUILDLIFE_SUMMARY";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS";
    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE";
    private static final String BUILDLIFE_SUMMARY_FOR_WORKFLOW = "BUILDLIFE_SUMMARY_FOR_WORKFLOW";

    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME";

    private static final String BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME = "BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME";

    // WITH_PREFLIGHT
    private static final String BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_PROJECT_AND_DATE = "BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_PROJECT_AND_DATE";
    private static final String BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_ORIGWORKFLOW_AND_DATE = "BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_ORIGWORKFLOW_AND_DATE";
    private static final String BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_DATE = "BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_DATE";

    /**
     * Returns a list of statuses for the given project and the last time the status was
     * assigned.
     * 
     * @return List of StatusSummary objects
     * @throws PersistenceException 
     */
    public StatusSummary[] getStatusSummaryHistory(Project project, Status status, Integer start, Integer quantity) throws PersistenceException {
        // Project and status are optional: a null one drops its filter, so the helper picks one of
        // four statements. Paging is done here on the cursor rather than in the SQL.
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The same helper backs getStatusSummaryHistoryCount, so a page and the count see the
            // same statement for the same project and status.
            pstmt = this.prepareStatusSummaryHistoryStatement(
                    project == null ? null : project.getId(), status == null ? null : status.getId());
            rs = pstmt.executeQuery();
            
            // absolute(start) parks the cursor on row start, so the first next() reads row start +
            // 1; start 20 skips 20 rows. Zero or null leaves the cursor before the first row. This
            // needs the scrollable statement the helper creates.
            if (start != null && start > 0) {
                rs.absolute(start);
            }
            
            // The quantity check runs after next() has moved the cursor, so the loop ends once the
            // list holds quantity entries; a null quantity reads to the end.
            while (rs.next() && (quantity == null || statusSummaryList.size() < quantity)) {
                StatusSummary ss = restoreStatusSummary(rs);
                statusSummaryList.add(ss);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);
        return result;
    }
    
    
    /**
     * Counts the rows of the history query; takes raw ids, whereas getStatusSummaryHistory takes
     * objects and extracts their ids.
     */
    public Integer getStatusSummaryHistoryCount(Long projectId, Long statusId) throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            pstmt = this.prepareStatusSummaryHistoryStatement(projectId, statusId);
            rs = pstmt.executeQuery();
            // last() moves to the final row and getRow() returns its 1-based number, which equals
            // the row count; on an empty result there is no current row and getRow() returns 0.
            rs.last();
            result = rs.getRow();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        return result;
    }
    
    /**
     * Picks one of four statements by which ids are set and binds them followed by the user id, so
     * the user id lands at position 3, 2, 2 or 1. Each statement is scroll-insensitive and
     * read-only because callers use absolute() and last() on its result. The caller owns and
     * closes the returned statement.
     */
    private PreparedStatement prepareStatusSummaryHistoryStatement(Long projectId, Long statusId) throws SQLException {
        PreparedStatement pstmt = null;
        if (projectId != null && statusId != null) {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(PROJECT_AND_STATUS_STATUS_SUMMARY_HISTORY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, projectId);
            pstmt.setLong(2, statusId);
            pstmt.setLong(3, user.getId());
        }
        else if (projectId != null) {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(PROJECT_STATUS_SUMMARY_HISTORY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, projectId);
            pstmt.setLong(2, user.getId());
        }
        else if (statusId != null) {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(STATUS_SUMMARY_HISTORY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, statusId);
            pstmt.setLong(2, user.getId());
        }
        else {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(ALL_STATUS_SUMMARY_HISTORY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, user.getId());
        }
        return pstmt;
    }

    /**
     * Returns a list of all statuses for the given project.  Attached to the status
     * (if available) is the most recent transition a workflow over the project has made.
     * 
     * @return List of StatusSummary objects
     * @throws PersistenceException 
     */
    @SuppressWarnings("resource")
    public StatusSummary[] getMostRecentSummaryForEachStatus(Project project) throws PersistenceException {
        // For every status in the project's status group, runs one lookup and adds either the
        // restored row or a placeholder, so the result has exactly one entry per status, in the
        // group's array order.
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Status[] statusArray = null;
            // project must be non-null. A project with no status group yields an empty array
            // without touching the database.
            StatusGroup statusGroup = project.getStatusGroup();
            if (statusGroup != null) {
                statusArray = project.getStatusGroup().getStatusArray();
                // The statement is prepared once and re-executed for each status with fresh
                // parameters.
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(SINGLE_STATUS_SUMMARY_FOR_PROJECT));
                
                for (Status status : statusArray) {
                    pstmt.setLong(1, project.getId());
                    pstmt.setLong(2, status.getId());
                    rs = pstmt.executeQuery();
                    // Only the first row of each lookup is used; further rows are ignored.
                    if (rs.next()) {
                        StatusSummary ss = restoreStatusSummary(rs);
                        statusSummaryList.add(ss);
                    }
                    else {
                        // A status with no matching row still appears, carrying its id, name,
                        // color and group name, with null for every other field and inactive
                        // false, so callers can list statuses never reached.
                        StatusSummary ss = new StatusSummary(
                                status.getId(), 
                                status.getName(),
                                status.getColor(),
                                status.getStatusGroup().getName(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                false,
                                null,
                                null,
                                null);
                        statusSummaryList.add(ss);
                    }
                    
                    // Closing each result set inside the loop keeps at most one open at a time;
                    // the statement stays open for the next status and is closed in finally.
                    this.close(rs, null);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(pstmt);
        }
        
        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);
        return result;
    }

    /**
     * Returns a list of all statuses for the given project.  Attached to the status
     * (if available) is the most recent transition a workflow over the project has made.
     * 
     * @return List of StatusSummary objects
     * @throws PersistenceException 
     */
    @SuppressWarnings("resource")
    public StatusSummary[] getMostRecentSummaryWithActiveWorkflowForEachStatus(Project project) 
    throws PersistenceException {
        // Same per-status walk as getMostRecentSummaryForEachStatus(Project), differing only in
        // the statement key it runs; statuses with no matching row still get a placeholder.
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Status[] statusArray = null;
            StatusGroup statusGroup = project.getStatusGroup();
            if (statusGroup != null) {
                statusArray = project.getStatusGroup().getStatusArray();
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(
                                SINGLE_STATUS_SUMMARY_FOR_PROJECT_NO_INACTIVE_WORKFLOWS));
                
                for (Status status : statusArray) {
                    pstmt.setLong(1, project.getId());
                    pstmt.setLong(2, status.getId());
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        StatusSummary ss = restoreStatusSummary(rs);
                        statusSummaryList.add(ss);
                    }
                    else {
                        StatusSummary ss = new StatusSummary(
                                status.getId(), 
                                status.getName(),
                                status.getColor(),
                                status.getStatusGroup().getName(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                false,
                                null,
                                null,
                                null);
                        statusSummaryList.add(ss);
                    }
                    
                    this.close(rs, null);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(pstmt);
        }
        
        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);
        return result;
    }

    /**
     * Returns a list of all statuses for the given workflow.  Attached to the status
     * (if available) is the most recent transition a workflow over the project has made.
     * 
     * @return List of StatusSummary objects
     * @throws PersistenceException 
     */
    @SuppressWarnings("resource")
    public StatusSummary[] getMostRecentSummaryForEachStatus(Workflow workflow) throws PersistenceException {
        List<StatusSummary> statusSummaryList = new ArrayList<StatusSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Status[] statusArray = null;
            // The status group comes from the workflow's project, while the lookup binds the
            // workflow id in place of the project id; a project without a status group gives an
            // empty array.
            StatusGroup statusGroup = workflow.getProject().getStatusGroup();
            if (statusGroup != null) {
                statusArray = statusGroup.getStatusArray();
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(SINGLE_STATUS_SUMMARY_FOR_WORKFLOW));
                
                for (Status status : statusArray) {
                    pstmt.setLong(1, workflow.getId());
                    pstmt.setLong(2, status.getId());
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        StatusSummary ss = restoreStatusSummary(rs);
                        statusSummaryList.add(ss);
                    }
                    else {
                        StatusSummary ss = new StatusSummary(
                                status.getId(), 
                                status.getName(),
                                status.getColor(),
                                status.getStatusGroup().getName(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                false,
                                null,
                                null,
                                null);
                        statusSummaryList.add(ss);
                    }
                    
                    this.close(rs, null);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(pstmt);
        }
        
        StatusSummary[] result = new StatusSummary[statusSummaryList.size()];
        statusSummaryList.toArray(result);
        return result;
    }

    private StatusSummary restoreStatusSummary(ResultSet rs) throws SQLException {
        // Reads the first thirteen columns by position, so every statement feeding this method
        // must keep that select-list order; INACTIVE is then read by name.
        StatusSummary result = null;
        
        int col = 0;
        // getLong returns 0 for SQL NULL, so missing ids come back as 0 rather than null.
        Long statusId = rs.getLong(++col);
        String statusName = rs.getString(++col);
        String statusColor = rs.getString(++col);
        String statusGroupName = rs.getString(++col);
        Long jobTraceId = rs.getLong(++col);
        // The sixth column is dereferenced directly, so it must not be NULL: getTimestamp returns
        // null for SQL NULL and getTime() would then throw NullPointerException.
        Date dateAssigned = new Date(rs.getTimestamp(++col).getTime());
        Long buildProfileId = rs.getLong(++col);
        Long projectId = rs.getLong(++col);
        String projectName = rs.getString(++col);
        Long buildLifeId = rs.getLong(++col);
        String latestStamp = rs.getString(++col);
        String workflowName = rs.getString(++col);
        Long workflowId = rs.getLong(++col);
        // Any nonzero INACTIVE value marks the summary inactive.
        boolean inactive = rs.getInt("INACTIVE") != 0;
        
        // Constructor order differs from column order: inactive comes before latestStamp, and
        // workflowId before workflowName.
        result = new StatusSummary(
                statusId,
                statusName,
                statusColor,
                statusGroupName,
                jobTraceId,
                dateAssigned,
                buildProfileId,
                projectId,
                projectName,
                buildLifeId,
                inactive,
                latestStamp,
                workflowId,
                workflowName);
        
        return result;
    }
    
    
    /**
     * Substitutes the status names into the SQL text, binds only the user id, and returns at most
     * resultLimit rows in result order.
     */
    public ActiveJobDetail[] getActiveJobsByStatus(JobStatusEnum[] statuses, Integer resultLimit) throws PersistenceException {
        List<ActiveJobDetail> activeJobsList = new ArrayList<ActiveJobDetail>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        // A null limit means no limit.
        if (resultLimit == null) {
            resultLimit = Integer.MAX_VALUE;
        }
        
        try {
            // Builds a quoted, comma-separated list of status names; two statuses named A and B
            // give 'A', 'B'. An empty array gives an empty string, and statuses must be non-null.
            StringBuilder sbStatuses = new StringBuilder();
            for (int i = 0; i < statuses.length; i++) {
                sbStatuses.append("'").append(statuses[i].getName()).append("'");
                if (i < statuses.length - 1) {
                    sbStatuses.append(", ");
                }
            }
            
            // The list replaces the $STATUS_VALUES$ token before preparing, because one JDBC
            // parameter cannot stand for a list of varying length.
            String sql = this.getStatement(ACTIVE_JOBS_BY_STATUS).replace("$STATUS_VALUES$", sbStatuses.toString());
            
            pstmt = this.getConnection().prepareStatement(sql);
            pstmt.setLong(1, user.getId());
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            // rowCount is compared before it is incremented: with resultLimit 2 the third row
            // tests 2 < 2, which is false, so exactly two details are kept. The third next() has
            // already run at that point.
            while (rs.next() && rowCount++ < resultLimit) {
                ActiveJobDetail ss = restoreActiveJobDetail(rs);
                activeJobsList.add(ss);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring status summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        ActiveJobDetail[] result = new ActiveJobDetail[activeJobsList.size()];
        activeJobsList.toArray(result);
        return result;
    }
    
    /**
     * Reads every column by name, so column order in the statement does not matter here.
     */
    private ActiveJobDetail restoreActiveJobDetail(ResultSet rs) throws SQLException {
        ActiveJobDetail result = null;
        Date jobTraceStartDate = null;
        Date jobTraceEndDate = null;
        
        // row data
        Long jobTraceId = rs.getLong("ID");
        Timestamp startTime = rs.getTimestamp("START_DATE");
        Timestamp endTime = rs.getTimestamp("END_DATE");
        // Start and end dates may be NULL; each is converted only when present and otherwise left
        // null.
        if (startTime != null) {
            jobTraceStartDate = new Date(startTime.getTime());
        }
        if (endTime != null) {
            jobTraceEndDate = new Date(endTime.getTime());
        }
        
        Long buildProfileId = DaoSql.DaoSqlHelper.readLong(rs, "BUILD_PROFILE_ID");
        Long projectId = DaoSql.DaoSqlHelper.readLong(rs, "PROJECT_ID");
        Long workflowId = DaoSql.DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
        Long workflowCaseId = DaoSql.DaoSqlHelper.readLong(rs, "WORKFLOW_CASE_ID");
        String projectName = rs.getString("PROJECT_NAME");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String jobName = rs.getString("JOB_NAME");
        String agentName = rs.getString("AGENT_NAME");
        String stepName = rs.getString("STEP_NAME");
        String statusName = rs.getString("STATUS");
        JobStatusEnum jobStatus = JobStatusEnum.getEnum(statusName);
        
        Long buildLifeId = DaoSql.DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
        
        result = new ActiveJobDetail(jobTraceId, jobTraceStartDate, jobTraceEndDate,
                buildProfileId, buildLifeId, projectId, workflowId, workflowCaseId, projectName,
                workflowName, jobName, agentName, stepName, jobStatus);
        
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, Integer start, Integer quantity, boolean includeInactive) 
    throws PersistenceException {
        // Returns one page of build life run summaries for a project, or for all projects when
        // projectId is null, with or without inactive build lives.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = prepareWorkflowSummaryStatement(projectId, includeInactive);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            
            // Rows before start are read but skipped, and quantity caps the entries kept: with
            // start 10 and quantity 5, rows 0 to 9 are passed over, rows 10 to 14 are kept, and
            // the loop ends when the list reaches 5. A null start keeps from the first row.
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummaries(Long projectId, 
            Date startDate, Date endDate, boolean includeInactive) 
    throws PersistenceException {
        // Date-range variant with no paging: every row in the range is returned.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Four statements, chosen by whether a project is given and whether inactive rows are
            // wanted.
            if (projectId != null) {
                if (includeInactive) {
                    pstmt = this.getConnection().prepareStatement(
                            this.getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = this.getConnection().prepareStatement(
                            this.getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT_AND_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                // Parameter order is project, start date, end date, user; without a project each
                // shifts down one. Both dates must be non-null since getTime() is called on them.
                pstmt.setLong(1, projectId);
                pstmt.setTimestamp(2, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(3, new Timestamp(endDate.getTime()));
                pstmt.setLong(4, user.getId());
            }
            else {
                if (includeInactive) {
                    pstmt = this.getConnection().prepareStatement(
                            this.getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                else {
                    pstmt = this.getConnection().prepareStatement(
                            this.getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_DATE),
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                }
                pstmt.setTimestamp(1, new Timestamp(startDate.getTime()));
                pstmt.setTimestamp(2, new Timestamp(endDate.getTime()));
                pstmt.setLong(3, user.getId());
            }
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                buildLifeSummaryList.add(bls);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByWorkflow(Long workflowId, Integer start, Integer quantity, boolean includeInactive) 
    throws PersistenceException {
        // Like the project variant but keyed by workflow id, with the same start and quantity
        // paging; workflowId must be non-null because it is unboxed for setLong.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String statementName = null;
            if (includeInactive) {
                statementName = ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW;
            }
            else {
                statementName = ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_WORKFLOW;
            }
            
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(statementName),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, workflowId);
            pstmt.setLong(2, user.getId());
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getBuildLifeWorkflowSummariesByOriginatingWorkflow(Long workflowId, Integer start, Integer quantity, boolean includeInactive) 
    throws PersistenceException {
        // Same paging as getBuildLifeWorkflowSummariesByWorkflow, but runs the
        // ORIGINATING_WORKFLOW statements; workflowId must be non-null.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            
            if (includeInactive) {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            else {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_ORIGINATING_WORKFLOW),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
        
            pstmt.setLong(1, workflowId);
            pstmt.setLong(2, user.getId());
            
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    /**
     * Returns the build life summaries, including preflights, for build lives of the given project,
     * or else of the given originating workflow, or else of all projects.
     */
    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getBuildLifeOriginatingWorkflowSummariesWithPreflight(
            Long projectId, Long workflowId, Date startDate, Date endDate)
    throws PersistenceException {
        // Project takes precedence over workflow when both are set; when neither is set the
        // by-date statement runs without an id filter. Both dates must be non-null.
        List<BuildLifeWorkflowCaseSummary> result = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // col tracks the next parameter position, so the dates follow any id: with a project
            // the start date goes to 2, end date to 3 and user to 4; with neither id they go to 1,
            // 2 and 3.
            int col = 1;
            if (projectId != null) {
                pstmt = getConnection().prepareStatement(
                        getStatement(BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_PROJECT_AND_DATE), 
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(col++, projectId);
            }
            else if (workflowId != null) {
                pstmt = getConnection().prepareStatement(
                        getStatement(BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_ORIGWORKFLOW_AND_DATE), 
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                pstmt.setLong(col++, workflowId);
            }
            else {
                pstmt = getConnection().prepareStatement(
                        getStatement(BUILD_LIFE_WORKFLOW_SUMMARY_WITH_PREFLIGHT_BY_DATE), 
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            pstmt.setTimestamp(col++, new Timestamp(startDate.getTime()));
            pstmt.setTimestamp(col++, new Timestamp(endDate.getTime()));
            pstmt.setLong(col++, user.getId());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                result.add(bls);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result.toArray(new BuildLifeWorkflowCaseSummary[result.size()]);
    }
    
    
    /**
     * Counts by walking every row of the statement getBuildLifeWorkflowSummaries uses, so the
     * count and the pages agree for equal arguments.
     */
    public Integer getBuildLifeWorkflowSummariesCount(Long projectId, boolean includeInactive) 
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        int result = 0;
        try {
            pstmt = prepareWorkflowSummaryStatement(projectId, includeInactive);
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) { 
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result;
    }
    
    /**
     * Picks one of four statements from projectId and includeInactive, binds the project id if
     * given and then the user id, and leaves closing to the caller.
     */
    private PreparedStatement prepareWorkflowSummaryStatement(Long projectId, boolean includeInactive) 
    throws SQLException {
        PreparedStatement pstmt = null;
        
        if (projectId != null) {
            if (includeInactive) {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            else {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY_BY_PROJECT),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            pstmt.setLong(1, projectId);
            pstmt.setLong(2, user.getId());
        }
        else {
            if (includeInactive) {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ALL_BUILD_LIFE_WORKFLOW_SUMMARY),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            else {
                pstmt = this.getConnection().prepareStatement(
                        this.getStatement(ACTIVE_BUILD_LIFE_WORKFLOW_SUMMARY),
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
            pstmt.setLong(1, user.getId());
        }
        return pstmt;
    }

    /**
     * Reads every column by name; several queries share this reader, so each of their select lists
     * must supply all of these columns.
     */
    private BuildLifeWorkflowCaseSummary restoreBuildLifeWorkflowSummary(ResultSet rs) 
    throws SQLException {
        BuildLifeWorkflowCaseSummary result = null;
        
        // getLong yields 0 for NULL, so these ids never come back null; only LATEST_STATUS is
        // turned into null below.
        Long buildLifeId = rs.getLong("BUILD_LIFE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        String status = rs.getString("STATUS");
        Long caseId = rs.getLong("CASE_ID");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String latestStamp = rs.getString("LATEST_STAMP");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");
        Timestamp endTimestamp = rs.getTimestamp("END_DATE");
        // The flag is inverted here: INACTIVE 0 means active, the opposite sense of the inactive
        // flags the other restore methods build.
        boolean isActive = rs.getInt("INACTIVE") == 0;
        RequestSourceEnum requestSource = RequestSourceEnum.getEnum(rs.getString("REQUESTER_TYPE"));
        Long userId = rs.getLong("USER_ID");
        String userName = rs.getString("USER_NAME");
        Long latestStatusId = rs.getLong("LATEST_STATUS");
        // wasNull refers to the last column read, so this check must stay directly after the
        // LATEST_STATUS read.
        if (rs.wasNull()) latestStatusId = null;

        Date startDate = null;
        Date endDate = null;
        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }
        if (endTimestamp != null) {
            endDate = new Date(endTimestamp.getTime());
        }
        
        // A NULL user name is shown as "unknown".
        if (userName == null) userName = "unknown";

        result = new BuildLifeWorkflowCaseSummary(buildLifeId, isActive, projectId, projectName, 
                WorkflowStatusEnum.getEnum(status),
                startDate, endDate, caseId, workflowId, workflowName, latestStamp, requestSource, userId, userName, latestStatusId);
        
        return result;
    }
    
    /**
     * Reads issue columns by name; LAST_DATE must be non-null since its timestamp is dereferenced.
     */
    private IssueSummary restoreIssueSummary(ResultSet rs)
    throws SQLException {
        IssueSummary result = null;
        
        String issueId = rs.getString("ISSUE_ID");
        String type = rs.getString("ISSUE_TYPE");
        String name = rs.getString("ISSUE_NAME");
        String description = rs.getString("ISSUE_DESC");
        String status = rs.getString("ISSUE_STATUS");
        Timestamp timestamp = rs.getTimestamp("LAST_DATE");
        Date lastDate = new Date(timestamp.getTime());

        result = new IssueSummary(issueId, type, name, description, status, lastDate);
        
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeActivitySummary[] getRunningBuildLifeActivitySummaries() throws PersistenceException {
        // Returns one activity summary per build life, keeping the first row seen for each, in row
        // order.
        List<BuildLifeActivitySummary> buildLifeSummaryList = new ArrayList<BuildLifeActivitySummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(RUNNING_BUILD_LIFE_ACTIVITY_SUMMARY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, user.getId());
            rs = pstmt.executeQuery();
            
            // keep only the first summary found for each build life
            Map<Long,BuildLifeActivitySummary> summaryMap = new HashMap<Long,BuildLifeActivitySummary>();
            
            while (rs.next()) {
                BuildLifeActivitySummary summary = restoreBuildLifeActivitySummary(rs);
                
                // The map only answers whether a build life was already seen; the list preserves
                // the order rows arrived in.
                if (!summaryMap.containsKey(summary.getBuildLifeId())) {
                    summaryMap.put(summary.getBuildLifeId(), summary);
                    buildLifeSummaryList.add(summary);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeActivitySummary[] result = new BuildLifeActivitySummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    
    @SuppressWarnings("resource")
    public BuildLifeActivitySummary[] getActiveBuildLifeActivitySummaries() throws PersistenceException {
        // Keeps one summary per workflow case; if a later row for the same case allows abort while
        // the kept one does not, the later row replaces it.
        List<BuildLifeActivitySummary> buildLifeSummaryList = new ArrayList<BuildLifeActivitySummary>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(ACTIVE_BUILD_LIFE_ACTIVITY_SUMMARY),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, user.getId());
            rs = pstmt.executeQuery();
            
            // keep one summary per workflow case, preferring one the user can abort
            Map<Long,BuildLifeActivitySummary> summaryMap = new HashMap<Long,BuildLifeActivitySummary>();
            
            while (rs.next()) {
                BuildLifeActivitySummary summary = restoreBuildLifeActivitySummary(rs);
                
                // Example: rows for case 7 arrive as A, which cannot abort, then B, which can; B
                // replaces A in the map, A is removed from the list and B is appended at its end,
                // so a replaced case moves to the end of the output. A third row for case 7 never
                // replaces B, since B can abort.
                BuildLifeActivitySummary existingSummary = summaryMap.get(summary.getCaseId());
                if (existingSummary != null) {
                    if (!existingSummary.getCanAbort() && summary.getCanAbort()) {
                        summaryMap.put(summary.getCaseId(), summary);
                        buildLifeSummaryList.remove(existingSummary);
                        buildLifeSummaryList.add(summary);
                    }
                }
                else {
                    summaryMap.put(summary.getCaseId(), summary);
                    buildLifeSummaryList.add(summary);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeActivitySummary[] result = new BuildLifeActivitySummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    
    /**
     * Builds the summary and computes permission flags per row, so each row costs permission
     * lookups through Authority and SystemFunction.
     */
    private BuildLifeActivitySummary restoreBuildLifeActivitySummary(ResultSet rs) 
            throws SQLException, PersistenceException {
        
        BuildLifeActivitySummary result = null;
        
        Long buildLifeId = rs.getLong("BUILD_LIFE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long caseId = rs.getLong("CASE_ID");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        String status = rs.getString("STATUS");
        String latestStamp = rs.getString("LATEST_STAMP_VALUE");
        int priority = rs.getInt("PRIORITY");
        Timestamp startTimestamp = rs.getTimestamp("START_DATE");
        Long envId = rs.getLong("ENV_ID");
        String envName = rs.getString("ENV_NAME");
        
        // Handles are built through the protected createHandle rather than directly.
        Handle workflowHandle = createHandle(Workflow.class, workflowId);
        Handle envHandle = createHandle(ServerGroup.class, envId);
        // Both checks must pass: execute on the workflow handle and read on the environment
        // handle. canPrioritize additionally needs the PRIORITIZE_WORKFLOW system function.
        boolean hasPermission = Authority.getInstance().hasPermission(workflowHandle, "execute") &&
                                Authority.getInstance().hasPermission(envHandle, "read");
        boolean canPrioritize = hasPermission &&
                                SystemFunction.hasPermission(SystemFunction.PRIORITIZE_WORKFLOW);

        Date startDate = null;
        if (startTimestamp != null) {
            startDate = new Date(startTimestamp.getTime());
        }
        
        // hasPermission fills two consecutive constructor flags, so those two always hold the same
        // value.
        result = new BuildLifeActivitySummary(buildLifeId, projectId, projectName, caseId, 
                workflowId, workflowName, envId, envName, WorkflowStatusEnum.getEnum(status), 
                latestStamp, WorkflowPriorityEnum.getEnum(priority), startDate,
                hasPermission, hasPermission, canPrioritize);
        
        return result;
    }
    
    
    @SuppressWarnings("resource")
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(Long projectId, String statusName, Handle requester,
                                                                  Integer start, Integer quantity)
    throws PersistenceException {
        // Nested try/finally blocks close the result set, then the statement, each even when the
        // inner step throws; any SQLException then becomes a PersistenceException.
        List<BuildLifeRequestSummary> buildLifeRequestSummaryList = new ArrayList<BuildLifeRequestSummary>();
        
        try {
            // The statement key is passed as a literal, and this helper overload splices in only
            // project, status and requester filters.
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement("SEARCH_BUILD_LIFE_REQUEST_SUMMARY", projectId, statusName, requester);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {
                    // absolute(start) skips start rows; start 20 makes the first next() read row
                    // 21.
                    if (start != null && start > 0) {
                        rs.absolute(start);
                    }
                    
                    while (rs.next() && (quantity == null || buildLifeRequestSummaryList.size() < quantity)) {
                        buildLifeRequestSummaryList.add(restoreBuildLifeRequestSummary(rs));
                    }
                }
                finally {
                    this.close(rs);
                }
            }
            finally {
                this.close(pstmt);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring build life request summary from database", e);
        }
        
        return buildLifeRequestSummaryList.toArray(new BuildLifeRequestSummary[0]);
    }

    @SuppressWarnings("resource")
    public BuildLifeRequestSummary[] getBuildLifeRequestSummaries(Long projectId, Long workflowId, String statusName, Handle requester,
            String stamp, Date beforeDate, Date afterDate, Map<String, String> props, Integer start,
            Integer quantity)
    throws PersistenceException {
        // Wider search adding workflow, stamp, date range and property filters to the same search
        // statement, with the same start and quantity paging.
        List<BuildLifeRequestSummary> buildLifeRequestSummaryList = new ArrayList<BuildLifeRequestSummary>();
        
        try {
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement("SEARCH_BUILD_LIFE_REQUEST_SUMMARY",
                    projectId, statusName, requester, beforeDate, afterDate, workflowId, stamp, props);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (start != null && start > 0) {
                        rs.absolute(start);
                    }
                    
                    while (rs.next() && (quantity == null || buildLifeRequestSummaryList.size() < quantity)) {
                        buildLifeRequestSummaryList.add(restoreBuildLifeRequestSummary(rs));
                    }
                }
                finally {
                    this.close(rs);
                }
            }
            finally {
                this.close(pstmt);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring build life request summary from database", e);
        }
        
        return buildLifeRequestSummaryList.toArray(new BuildLifeRequestSummary[0]);
    }
    
    
    /**
     * Runs the COUNT statement through the same helper and returns the number of rows it yields
     * via last() and getRow(), which is 0 when there are none.
     */
    public Integer getBuildLifeRequestSummariesCount(Long projectId, String statusName, Handle requester)
    throws PersistenceException {
        int result;
        
        try {
            PreparedStatement pstmt = prepareBuildRequestSummaryStatement("SEARCH_BUILD_LIFE_REQUEST_SUMMARY_COUNT", projectId, statusName, requester);
            try {
                ResultSet rs = pstmt.executeQuery();
                try {
                    rs.last();
                    result = rs.getRow();
                }
                finally {
                    this.close(rs);
                }
            }
            finally {
                this.close(pstmt);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        return result;
    }

    private PreparedStatement prepareBuildRequestSummaryStatement(String statementName, Long projectId, String statusName, Handle requester)
    throws SQLException {
        String queryString = getStatement(statementName);
        
        StringBuilder whereClause = new StringBuilder();
        
        List<Object> params = new ArrayList<Object>();
        
        if (projectId != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_PROJECT"));
            params.add(projectId);
        }
        if (statusName != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_STATUS"));
            params.add(statusName);
        }
        // The requester filter takes two parameters: the handle's target class and its id.
        if (requester != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_REQUESTER"));
            params.add(requester.getTargetClass());
            params.add(requester.getId());
        }
        // The user id is always the final parameter, after all filter values.
        params.add(user.getId());
        
        // If setParameters throws, the flag is still true and the statement is closed before the
        // exception leaves; on success the caller owns and closes it.
        boolean doCloseStatement = true;
        PreparedStatement pstmt = this.getConnection().prepareStatement(
                queryString.replace("@WHERE_CLAUSE@", whereClause),
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            setParameters(pstmt, params);
            doCloseStatement = false;
        } finally {
            if (doCloseStatement) {
                this.close(pstmt);
            }
        }
        return pstmt;
    }

    /**
     * Extends the four-argument builder with date, stamp, workflow and property filters, appended
     * in this fixed order, with params mirroring that order.
     */
    private PreparedStatement prepareBuildRequestSummaryStatement(String statementName, Long projectId, String statusName, Handle requester,
            Date beforeDate, Date afterDate, Long workflowId, String stamp,
            Map<String, String> props) throws SQLException {
        String queryString = getStatement(statementName);
        
        StringBuilder whereClause = new StringBuilder();
        
        List<Object> params = new ArrayList<Object>();
        
        if (projectId != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_PROJECT"));
            params.add(projectId);
        }
        if (statusName != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_STATUS"));
            params.add(statusName);
        }
        if (requester != null) {
            whereClause.append(" ").append(getStatement("SEARCH_BR_SUMMARY_BY_REQUESTER"));
            params.add(requester.getTargetClass());
            params.add(requester.getId());
        }
        // These fragments get an explicit "AND " prefix here, while the project, status, requester
        // and workflow fragments are appended as stored.
        if (beforeDate != null) {
            whereClause.append(" ").append("AND " + getStatement("SCHEDULED_BEFORE_DATE"));
            params.add(new Timestamp(beforeDate.getTime()));
        }
        if (afterDate != null) {
            whereClause.append(" ").append("AND " + getStatement("SCHEDULED_AFTER_DATE"));
            params.add(new Timestamp(afterDate.getTime()));
        }
        // An empty stamp is treated like null and adds no filter. Here the stamp is bound as
        // given, without the wildcard translation the build life helpers apply.
        if (stamp != null && !"".equals(stamp)) {
            whereClause.append(" ").append("AND " + getStatement("STAMP_FILTER"));
            params.add(stamp);
        }
        if (workflowId != null) {
            whereClause.append(" ").append(getStatement(SEARCH_BR_SUMMARY_BY_WORKFLOW));
            params.add(workflowId);
        }
            
        // Example with two properties: propsVals becomes "F OR F", F being the PROPS_NAME_VALUE
        // text, which replaces @PROPS@ inside the PROPS_COUNT text, and params gain name1, value1,
        // name2, value2. The copies are identical, so only the parameter order follows the map's
        // iteration.
        if (props != null && props.size() != 0) {
            String stmt = " AND " + getStatement("PROPS_COUNT");   
            String propsVals = getStatement("PROPS_NAME_VALUE");

            boolean notFirst = false;
            for (Map.Entry<String, String> prop : props.entrySet()) {
                if (notFirst) {
                    propsVals += " OR " + getStatement("PROPS_NAME_VALUE"); 
                }
                else {
                    notFirst = true;
                }
                params.add(prop.getKey());
                params.add(prop.getValue());
            }
            
            stmt = stmt.replace("@PROPS@", propsVals);    
            
            whereClause.append(stmt);
            
            // The property count, 2 in the example above, is bound after all name and value pairs.
            params.add(props.size());
        }
        
        params.add(user.getId());
        
        boolean doCloseStatement = true;
        PreparedStatement pstmt = this.getConnection().prepareStatement(
                queryString.replace("@WHERE_CLAUSE@", whereClause),
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            setParameters(pstmt, params);
            doCloseStatement = false;
        } finally {
            if (doCloseStatement) {
                this.close(pstmt);
            }
        }
        return pstmt;
    }

    /**
     * Maps one request row and wraps SQLException itself, so callers see PersistenceException from
     * the restore step too.
     */
    private BuildLifeRequestSummary restoreBuildLifeRequestSummary(ResultSet rs)
    throws PersistenceException {
        BuildLifeRequestSummary result = null;
        
        try {
            String statusString = rs.getString("STATUS");
            BuildRequestStatusEnum status = null;
            // A NULL STATUS gives a null status rather than being passed to getEnum.
            if (statusString != null) {
                status = BuildRequestStatusEnum.getEnum(statusString);
            }
            
            // Each nullable id is checked with wasNull right after its read, so a NULL becomes
            // null instead of 0.
            Long buildLifeId = rs.getLong("BUILD_LIFE");
            if (rs.wasNull()) {
                buildLifeId = null;
            }
            
            Long projectId = rs.getLong("PROJECT_ID");
            if (rs.wasNull()) {
                projectId = null;
            }
            
            Long workflowId = rs.getLong("WORKFLOW_ID");
            if (rs.wasNull()) {
                workflowId = null;
            }
            
            Long caseId = rs.getLong("CASE_ID");
            if (rs.wasNull()) {
                caseId = null;
            }
            
            String projectName = rs.getString("PROJECT_NAME");
            String workflowName = rs.getString("WORKFLOW_NAME");
            
            Timestamp timestamp = rs.getTimestamp("REQUEST_DATE");
            Date requestDate = null;
            if (timestamp != null) {
                requestDate = new Date(timestamp.getTime());
            }
            timestamp = rs.getTimestamp("DELAY_DATE");
            Date delayDate = null;
            if (timestamp != null) {
                delayDate = new Date(timestamp.getTime());
            }
            
            // ID is read without a wasNull check, so a NULL would come back as 0.
            Long buildRequestId = rs.getLong("ID");
            
            boolean inactive = rs.getInt("INACTIVE") != 0;
            
            result = new BuildLifeRequestSummary(status, buildLifeId, projectId, projectName,
                                             workflowId, caseId, workflowName,
                                             requestDate, buildRequestId, inactive, delayDate);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error loading BuildLifeRequestSummary", e);
        }
        
        return result;
    }

    @SuppressWarnings("resource")
    public StampSummary[] getStampSummariesForBuildLife(Long buildLifeId) throws PersistenceException {
        // Lists every stamp of one build life in result order; this query binds no user id.
        // buildLifeId must be non-null since it is unboxed for setLong.
        List<StampSummary> stampSummaryList = new ArrayList<StampSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(BUILD_LIFE_STAMP_SUMMARY));
            pstmt.setLong(1, buildLifeId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                StampSummary stampSummary = restoreStampSummary(rs);
                stampSummaryList.add(stampSummary);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life stamp summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        StampSummary[] result = new StampSummary[stampSummaryList.size()];
        stampSummaryList.toArray(result);
        return result;
    }

    private StampSummary restoreStampSummary(ResultSet rs) throws SQLException {
        StampSummary result = null;
        
        String stampValue = rs.getString("VALUE");
        // getDate yields a java.sql.Date, which is stored as a java.util.Date.
        Date stampDate = rs.getDate("STAMP_DATE");
        Long jobTraceId = rs.getLong("JOB_TRACE_ID");
        Long stampStyleId = rs.getLong("STAMP_STYLE_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        
        result = new StampSummary(stampValue, stampDate, stampStyleId, jobTraceId, workflowName);
        
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeSummary getBuildLifeSummary(Long buildLifeId) throws PersistenceException {
        // Returns null when the query yields no row; otherwise only the first row is used.
        BuildLifeSummary buildLifeSummary = null;
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                    this.getStatement(GET_BUILD_LIFE_SUMMARY_BY_ID));
            pstmt.setLong(1, buildLifeId);
            pstmt.setLong(2, user.getId());
            rs = pstmt.executeQuery();
            
            if (rs.next()) {
                buildLifeSummary = restoreBuildLifeSummary0(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return buildLifeSummary;
    }
    
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, 
            Integer start, Integer quantity)
    throws PersistenceException {
        // Paged build life summaries filtered by optional project, workflow and stamp; the
        // statement helper used here passes a null status and no properties.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, 
            Integer start, Integer quantity)
    throws PersistenceException {
        // Like getBuildLifeSummaries, but drops inactive rows after the start window is applied.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    // start counts all rows, active or not, while quantity counts only kept rows:
                    // with start 2 and rows inactive, active, active, inactive, active, the first
                    // two are skipped by start, the third and fifth are kept and the fourth is
                    // dropped.
                    if (!buildLifeSummary.isInactive()) {
                        buildLifeSummaryList.add(buildLifeSummary);
                    }
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    
    /**
     * Counts all rows of the stamp-filtered statement by walking the cursor.
     */
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp)
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result;
    }

    
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp)
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp);
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Reads the second column by position and counts rows where it is false;
                // getBoolean returns false for SQL NULL as well as for 0, and the select list must
                // keep that column second.
                if (rs.getBoolean(2) == false) {
                    result++;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result;
    }
    
    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, 
            Long workflowId, String stamp)
    throws SQLException {
        return getBuildLifeSummaryStatement(projectId, workflowId, stamp, null);
    }
    
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status, 
            Integer start, Integer quantity)
    throws PersistenceException {
        
        // Delegates with null properties, which the statement helper treats as no property filter.
        return getBuildLifeSummaries(project, workflow, stamp, status, null, start, quantity);
    }    
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status, 
            Map<String, String> properties, Integer start, Integer quantity)
    throws PersistenceException {
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            Long statusId = (status == null ? null : status.getId());
            
            // Project, workflow, stamp, status and properties all narrow the query; each null or
            // empty one drops its filter.
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getBuildLifeSummariesByDates(Project project, Workflow workflow, Date afterDate, Date beforeDate, 
        String stamp, String statusName, Map<String, String> properties, Integer start, Integer quantity) throws PersistenceException {

        // Date-bounded variant, paged the same way; the stamp may use * and . as wildcards, which
        // the helper translates.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            
            // Arguments go in as after, before to match the helper's signature; the helper then
            // binds beforeDate ahead of afterDate.
            pstmt = getBuildLifeSummaryByDatesStatement(projectId, workflowId, afterDate, beforeDate, stamp, statusName, properties);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    buildLifeSummaryList.add(buildLifeSummary);
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;        
    }
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getPreflightBuildLifeSummariesWithDates(Project project, Workflow workflow, Status status, String stamp,
            Date beforeDate, Date afterDate)
    throws SQLException {
        // Unlike most methods here, SQLException is not wrapped, and there is no start or quantity
        // paging.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
            
        Long projectId = (project == null ? null : project.getId());
        Long workflowId = (workflow == null ? null : workflow.getId());
        Long statusId = (status == null ? null : status.getId());

        // * becomes % and . becomes _, the SQL LIKE wildcards, so "1.2*" becomes "1_2%".
        if (stamp != null) {
            stamp = stamp.replace('*', '%').replace('.', '_');
        }
        
        try {
            int col = 0;
            pstmt = getConnection().prepareStatement(getStatement(GET_PREFLIGHT_BUILD_LIFE_SUMMARIES_BY_DATES));
            
            // All seven parameters are bound whether or not they are null, in the fixed order
            // project, workflow, status, stamp, before, after, user.
            DaoSqlHelper.setLong(pstmt, ++col, projectId);
            // Each debug line is guarded so the string concatenation is skipped unless debug
            // logging is on.
            if (log.isDebugEnabled()) log.debug(col+" = "+projectId);
            DaoSqlHelper.setLong(pstmt, ++col, workflowId);
            if (log.isDebugEnabled()) log.debug(col+" = "+workflowId);
            DaoSqlHelper.setLong(pstmt, ++col, statusId);
            if (log.isDebugEnabled()) log.debug(col+" = "+statusId);
            DaoSqlHelper.setString(pstmt, ++col, stamp);
            if (log.isDebugEnabled()) log.debug(col+" = "+stamp);
            
            DaoSqlHelper.setTimestamp(pstmt, ++col, beforeDate);
            if (log.isDebugEnabled()) log.debug(col+" = "+beforeDate);
            DaoSqlHelper.setTimestamp(pstmt, ++col, afterDate);
            if (log.isDebugEnabled()) log.debug(col+" = "+afterDate);
            DaoSqlHelper.setLong(pstmt, ++col, user);

            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                buildLifeSummaryList.add(buildLifeSummary);
            }            

        }
        finally {
            // No catch: failures propagate as SQLException after the finally closes the resources.
            this.close(rs, pstmt);
        }
        return buildLifeSummaryList.toArray(new BuildLifeSummary[0]);
    }

    @SuppressWarnings("resource")
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndProject(Project project, QueryFilter filter) throws SQLException, PersistenceException {
        // Builds one page of run summaries for a project from a QueryFilter: recognized filter
        // fields append a fragment and a value, a recognized order field appends an ORDER fragment
        // plus direction, and the total row count is reported with the page.
        QueryResult<BuildLifeWorkflowCaseSummary> result = new QueryResult<BuildLifeWorkflowCaseSummary>();
        List<BuildLifeWorkflowCaseSummary> resultList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        String statement = getStatement(BUILDLIFE_SUMMARY);
        ArrayList<Object> substitutions = new ArrayList<Object>();
        for (String field : filter.getFilterFieldNames()) {
            // Only the first value of each filter field is used; further values are ignored.
            String filterValue = filter.getFilterValues(field).get(0);
            if ("id".equals(field)) {
                // An id filter is parsed with Long.valueOf, which throws NumberFormatException for
                // non-numeric text. Fields other than id, workflowName, stamp, status and user add
                // nothing.
                substitutions.add(Long.valueOf(filterValue));
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID);
            }
            else {
                if ("workflowName".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_WORKFLOW_NAME);
                    substitutions.add(filterValue);
                }
                else if ("stamp".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
                    substitutions.add(filterValue);
                }
                else if ("status".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
                    substitutions.add(filterValue);
                }
                else if ("user".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME);
                    substitutions.add(filterValue);
                }

            }
        }
        
        // An unknown or null order field leaves the statement without an ORDER fragment; the
        // direction is computed either way.
        String orderField = filter.getOrderField();
        String orderType = filter.isDescending() ? "DESC" : "ASC";
        if (orderField != null) {
            if ("id".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID) + " " + orderType;
            }
            else if ("workflowName".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME) + " " + orderType;
            }
            else if ("stamp".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP) + " " + orderType;
            }
            else if ("status".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS) + " " + orderType;
            }
            else if ("endDate".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE) + " " + orderType;
            }
            else if ("user".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME) + " " + orderType;
            }
        }
        
        // Prepared before the try, so if preparing fails there is nothing yet to close.
        PreparedStatement stmt = getConnection().prepareStatement(statement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {
        int index = 0;
        // Binding order is project id, user id, then each substitution in the order its fragment
        // was appended; strings and longs are the only types set.
        stmt.setLong(++index, project.getId());
        stmt.setLong(++index, user.getId());
        for (Object o : substitutions) {
            if (o instanceof String) {
                stmt.setString(++index, (String) o);
            }
            else if (o instanceof Long) {
                stmt.setLong(++index, (Long) o);
            }
        }
        
        rs = stmt.executeQuery();
        // The fetch size is a hint to the driver, sized to one page.
        rs.setFetchSize(filter.getRowsPerPage());
        // firstRow is the number of rows on earlier pages, with pages counted from 1. For page 3
        // at 10 rows per page it is 20, so the cursor is put on row 20 and the first next() below
        // reads row 21. Page 1 gives 0 and leaves the cursor before the first row. When row is
        // below 1, beforeFirst() is used instead.
        int firstRow = ((filter.getPageNumber() - 1) * filter.getRowsPerPage());
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }
        
        // Reads up to rowsPerPage rows; a short last page ends when next() returns false.
        for (int i = 0; i < filter.getRowsPerPage() && rs.next(); ++i) {
            BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary = restoreBuildLifeWorkflowSummary(rs);
            resultList.add(buildLifeWorkflowCaseSummary);
        }
        // Moving to the last row after reading the page makes getRow() the total number of
        // matching rows, not the page size; it is 0 when nothing matched.
        rs.last();
        
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);
        return result;
        }
        finally {
            this.close(rs, stmt);
        }
    }

    @SuppressWarnings("resource")
    public QueryResult<BuildLifeWorkflowCaseSummary> restoreForBuildLifeFilterAndWorkflow(Workflow workflow, QueryFilter filter) throws SQLException, PersistenceException {
        // Workflow counterpart of restoreForBuildLifeFilterAndProject, with the same paging,
        // ordering and total count, bound to the workflow id.
        QueryResult<BuildLifeWorkflowCaseSummary> result = new QueryResult<BuildLifeWorkflowCaseSummary>();
        List<BuildLifeWorkflowCaseSummary> resultList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        String statement = getStatement(BUILDLIFE_SUMMARY_FOR_WORKFLOW);
        ArrayList<Object> substitutions = new ArrayList<Object>();
        // workflowName is not a recognized filter field here, although ordering by workflowName
        // still is.
        for (String field : filter.getFilterFieldNames()) {
            String filterValue = filter.getFilterValues(field).get(0);
            if ("id".equals(field)) {
                substitutions.add(Long.valueOf(filterValue));
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID);
            }
            else {
                if ("stamp".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
                    substitutions.add(filterValue);
                }
                else if ("status".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
                    substitutions.add(filterValue);
                }
                else if ("user".equals(field)) {
                    statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_FILTER_USER_NAME);
                    substitutions.add(filterValue);
                }
            
            }
        }
        
        String orderField = filter.getOrderField();
        String orderType = filter.isDescending() ? "DESC" : "ASC";
        if (orderField != null) {
            if ("id".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID) + " " + orderType;
            }
            else if ("workflowName".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_WORKFLOW_NAME) + " " + orderType;
            }
            else if ("stamp".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP) + " " + orderType;
            }
            else if ("status".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS) + " " + orderType;
            }
            else if ("endDate".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE) + " " + orderType;
            }
            else if ("user".equals(orderField)) {
                statement += getStatement(BUILDLIFE_SUMMARY_FOR_BUILDLIFE_ORDER_USER_NAME) + " " + orderType;
            }
        }
        
        PreparedStatement stmt = getConnection().prepareStatement(statement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = null;
        try {
        int index = 0;
        // workflow must be non-null, as its id is bound first.
        stmt.setLong(++index, workflow.getId());
        stmt.setLong(++index, user.getId());
        for (Object o : substitutions) {
            if (o instanceof String) {
                stmt.setString(++index, (String) o);
            }
            else if (o instanceof Long) {
                stmt.setLong(++index, (Long) o);
            }
        }
        
        rs = stmt.executeQuery();
        rs.setFetchSize(filter.getRowsPerPage());
        // This uses the same page arithmetic as the project variant: page 3 at 10 rows per page
        // puts the cursor on row 20, so the first row read is row 21.
        int firstRow = ((filter.getPageNumber() - 1) * filter.getRowsPerPage());
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            }
            else {
                rs.absolute(row);
            }
        }
        
        for (int i = 0; i < filter.getRowsPerPage() && rs.next(); ++i) {
            BuildLifeWorkflowCaseSummary buildLifeWorkflowCaseSummary = restoreBuildLifeWorkflowSummary(rs);
            resultList.add(buildLifeWorkflowCaseSummary);
        }
        rs.last();
        
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);
        return result;
        }
        finally {
            this.close(rs, stmt);
        }
    }


    /**
     * The runs of the build lives of the filter's project, originating workflow and run (each
     * only when set) that the user may read, newest first, one page of them.
     */
    public QueryResult<BuildLifeWorkflowCaseSummary> getAllBuildLifeWorkflowSummariesByFilter(
            BuildLifeWorkflowCaseSummaryFilter filter) throws PersistenceException {
        // Delegates to the inherited restorePageForHandles with the statement key, a reader
        // mapping rows through restoreBuildLifeWorkflowSummary, and three fragment keys paired, in
        // the same order, with the filter's project, originating workflow and workflow case
        // handles.
        return restorePageForHandles("BUILD_LIFE_WORKFLOW_SUMMARY_BY_FILTER", filter,
            new ResultSetReader<BuildLifeWorkflowCaseSummary>() {
                public BuildLifeWorkflowCaseSummary restore(ResultSet rs) throws SQLException {
                    return restoreBuildLifeWorkflowSummary(rs);
                }
            },
            new String[] { PROJECT_FILTER, "ORIGINATING_WORKFLOW_FILTER", "CASE_FILTER" },
            filter.getProjectHandle(), filter.getOriginatingWorkflowHandle(), filter.getWorkflowCaseHandle());
    }
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getActiveBuildLifeSummariesByDates(
            Project project, Workflow workflow,
            Date afterDate, Date beforeDate,
            String stamp, String statusName, Map<String, String> properties,
            Integer start, Integer quantity)
    throws PersistenceException {
        // Same as getBuildLifeSummariesByDates but drops inactive rows after the start window, so
        // start counts all rows while quantity counts only active ones.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            
            pstmt = getBuildLifeSummaryByDatesStatement(projectId, workflowId, afterDate, beforeDate, stamp, statusName, properties);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    if (!buildLifeSummary.isInactive()) {
                        buildLifeSummaryList.add(buildLifeSummary);
                    }
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    

    @SuppressWarnings("resource")
    public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status, 
            Integer start, Integer quantity)
    throws PersistenceException {
        
        // Delegates with null properties.
        return getActiveBuildLifeSummaries(project, workflow, stamp, status, null, start, quantity);
    }
    
    @SuppressWarnings("resource")
    public BuildLifeSummary[] getActiveBuildLifeSummaries(Project project, Workflow workflow, String stamp, Status status, 
            Map<String, String> properties, Integer start, Integer quantity)
    throws PersistenceException {
        // Property-aware form of getActiveBuildLifeSummaries with the same skip-then-filter
        // behaviour, so a page can hold fewer than quantity rows only when the result runs out.
        List<BuildLifeSummary> buildLifeSummaryList = new ArrayList<BuildLifeSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Long projectId = (project == null ? null : project.getId());
            Long workflowId = (workflow == null ? null : workflow.getId());
            Long statusId = (status == null ? null : status.getId());
            
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
            rs = pstmt.executeQuery();
            
            int rowCount = 0;
            while (rs.next() && (quantity == null || buildLifeSummaryList.size() < quantity)) {
                if ((start == null) || rowCount >= start) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    if (!buildLifeSummary.isInactive()) {
                        buildLifeSummaryList.add(buildLifeSummary);
                    }
                }
                rowCount++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeSummary[] result = new BuildLifeSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId)
    throws PersistenceException {
        // Delegates with null properties.
        return getBuildLifeSummariesCount(projectId, workflowId, stamp, statusId, null );
    }

    public Integer getBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId, 
            Map<String, String> properties)
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            // Counts every row, active or inactive, by walking the cursor.
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties );
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result++;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result;
    }

    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId)
    throws PersistenceException {
        // Delegates with null properties.
        return getActiveBuildLifeSummariesCount(projectId, workflowId, stamp, statusId, null);
    }
    
    public Integer getActiveBuildLifeSummariesCount(Long projectId, Long workflowId, String stamp, Long statusId, 
            Map<String, String> properties)
    throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;
        
        try {
            pstmt = getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, properties);
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Same positional read of the second column as the stamp-only count; only rows
                // reading false are counted.
                if (rs.getBoolean(2) == false) {
                    result++;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        return result;
    }
    
    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, 
            Long workflowId, String stamp, Long statusId)
    throws SQLException {
        return getBuildLifeSummaryStatement(projectId, workflowId, stamp, statusId, null);
    }

    
    
    /**
     * Fills each named token in the template with its fragment or an empty string, prefixing " AND
     * " once an earlier filter has been placed, then binds parameters in token order.
     */
    private PreparedStatement getBuildLifeSummaryByDatesStatement(Long projectId, 
            Long workflowId, Date afterDate, Date beforeDate, String stamp, 
            String statusName,  Map<String, String> properties)
    throws SQLException {

        PreparedStatement pstmt = null;
        // Same wildcard translation as the other build life helpers.
        if (stamp != null) {
            stamp = stamp.replace('*', '%').replace('.', '_');
        }
        
        try {
            String stmt = this.getStatement(GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES_AND_DATES);
            int col = 0;
            String propsVals = this.getStatement(PROPS_NAME_VALUE);  
            // useAnd turns true after the first filter is placed, so later fragments get " AND "
            // in front; project and workflow give "P AND W", P and W being their fragment texts.
            // The project fragment never needs a prefix because it is always first.
            boolean useAnd = false;
            
            if (projectId != null) {
                stmt = stmt.replace("@PROJECT@", getStatement(PROJECT_FILTER));
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@PROJECT@", "");
            }
            
            if (workflowId != null) {
                stmt = insertField(stmt, "@WORKFLOW@", getStatement(WORKFLOW_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@WORKFLOW@", "");
            }
            
            if (stamp != null) {
                stmt = insertField(stmt, "@STAMP@", getStatement(STAMP_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@STAMP@", "");
            }
            
            // An empty status name is treated like null.
            if (statusName != null && !statusName.equals("")) {
                stmt = insertField(stmt, "@STATUS@", getStatement(STATUS_NAME_FILTER), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@STATUS@", "");
            }
            
            if (beforeDate != null) {
                stmt = insertField(stmt, "@BL_BEFORE_DATE_FILTER@", getStatement(BL_BEFORE_DATE), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@BL_BEFORE_DATE_FILTER@", "");
            }
            
            if (afterDate != null) {
                stmt = insertField(stmt, "@BL_AFTER_DATE_FILTER@", getStatement(BL_AFTER_DATE), useAnd);
                useAnd = true;
            }
            else {
                stmt = stmt.replace("@BL_AFTER_DATE_FILTER@", "");
            }
            
            // With properties, the PROPS_COUNT text plus a trailing " AND " fills the
            // @PROPS_COUNT@ slot, and @PROPS@ becomes one PROPS_NAME_VALUE copy per property
            // joined by OR; the loop starts at 1 because propsVals already holds one copy, so
            // three properties give three copies.
            if (properties != null && properties.size() != 0) {
                stmt = insertField(stmt, "@PROPS_COUNT@", getStatement(PROPS_COUNT) + " AND ", useAnd);   
                for (int i = 1; i < properties.size(); i++) {
                    propsVals += " OR " + this.getStatement(PROPS_NAME_VALUE);  
                }
                stmt = stmt.replace("@PROPS@", propsVals);              
            }
            else {
                // With no properties the slot still receives " AND " when any filter was placed,
                // and nothing otherwise.
                if (useAnd) {
                    stmt = stmt.replace("@PROPS_COUNT@", " AND ");
                }
                else {
                    stmt = stmt.replace("@PROPS_COUNT@", "");                
                }
            }
            
            pstmt = this.getConnection().prepareStatement(stmt);
            
            // Binding mirrors token order: project, workflow, stamp, status, before, after, each
            // name and value pair, the property count, then user. A change to one list must be
            // matched in the other.
            if (projectId != null) {
                pstmt.setLong(++col, projectId);
            }
            
            if (workflowId != null) {
                pstmt.setLong(++col, workflowId);
            }
            
            if (stamp != null) {
                pstmt.setString(++col, stamp);
            }
            
            if (statusName != null && !statusName.equals("")) {
                pstmt.setString(++col, statusName);
            }
            
            if (beforeDate != null) {
                pstmt.setTimestamp(++col, new Timestamp(beforeDate.getTime()));
            }
            
            if (afterDate != null) {
                pstmt.setTimestamp(++col, new Timestamp(afterDate.getTime()));
            }
            
            if (properties != null && properties.size() != 0) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    pstmt.setString(++col, entry.getKey());
                    pstmt.setString(++col, entry.getValue());
                }
                
                pstmt.setLong(++col, properties.size());
            }
            
            pstmt.setLong(++col, user.getId());

        }
        catch (SQLException e) {
            // On a binding failure the statement is closed before the exception is rethrown; on
            // success the caller closes it.
            this.close(pstmt);
            throw e;
        }
        return pstmt;
    }
    
    /**
     * Replaces every occurrence of the token with the fragment, prefixed by " AND " when useAnd is
     * set; String.replace matches literally, not as a regex.
     */
    private String insertField(String stmt, String token, String replace, boolean useAnd) {
        if (useAnd) { 
            stmt = stmt.replace(token, " AND " + replace);
        }
        else {
            stmt = stmt.replace(token, replace);              
        }
        return stmt;
    }

    private PreparedStatement getBuildLifeSummaryStatement(Long projectId, 
            Long workflowId, String stamp, Long statusId,
            Map<String, String> properties) throws SQLException {
        
        // An empty map lets the property checks below use isEmpty without null tests.
        if (properties == null) {
            properties = Collections.emptyMap();
        }
        
        // Same wildcard translation: * becomes % and . becomes _.
        if (stamp != null) {
            stamp = stamp.replace('*', '%').replace('.', '_');
        }
        
        // Collects one WHERE fragment per set filter; they are joined with AND into @FILTERS@ and
        // their values bound in the same order.
        List<String> whereFragments = new ArrayList<String>();
        if (projectId != null) {
            whereFragments.add(getStatement(PROJECT_FILTER));
        }
        
        if (workflowId != null) {
            whereFragments.add(getStatement(WORKFLOW_FILTER));
        }
        
        if (stamp != null) {
            whereFragments.add(getStatement(STAMP_FILTER));
        }
        
        if (statusId != null) {
            whereFragments.add(getStatement(STATUS_FILTER));
        }
        
        if (!properties.isEmpty()) {
            String propFilter = getStatement(PROPS_COUNT);   
            // StringUtils.repeat with a separator: two properties give "F OR F", F being the
            // PROPS_NAME_VALUE text.
            String propVals = StringUtils.repeat(getStatement(PROPS_NAME_VALUE), " OR ", properties.size());
            
            propFilter = propFilter.replace("@PROPS@", propVals);    
            whereFragments.add(propFilter);
        }
        
        String stmt = this.getStatement(GET_BUILD_LIFE_SUMMARY_BY_PROPERTIES);
        
        // With no filters, "1 = 1" keeps the text spliced into @FILTERS@ from being empty.
        if (whereFragments.isEmpty()) {
            whereFragments.add("1 = 1");
        }
        
        // Example: project and stamp give "P AND S" in @FILTERS@, binding the project id at 1, the
        // stamp at 2 and the user id at 3.
        stmt = stmt.replace("@FILTERS@", StringUtils.join(whereFragments, " AND "));
        
        PreparedStatement pstmt = this.getConnection().prepareStatement(stmt);
        try {
            int col = 0;
            if (projectId != null) {
                pstmt.setLong(++col, projectId);
            }
            
            if (workflowId != null) {
                pstmt.setLong(++col, workflowId);
            }
            
            if (stamp != null) {
                pstmt.setString(++col, stamp);
            }
            
            if (statusId != null) {
                pstmt.setLong(++col, statusId);
            }
            
            if (!properties.isEmpty()) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    pstmt.setString(++col, entry.getKey());
                    pstmt.setString(++col, entry.getValue());
                }
                
                pstmt.setLong(++col, properties.size());
            }
            
            pstmt.setLong(++col, user.getId());
        }
        catch (SQLException e) {
            // On a binding failure the statement is closed before rethrowing; otherwise the caller
            // owns it.
            this.close(pstmt);
            throw e;
        }
        
        return pstmt;
    }
    

    /**
     * Reads columns by name; every query whose rows reach this reader, including the issue
     * queries, must select all of them.
     */
    private BuildLifeSummary restoreBuildLifeSummary0(ResultSet rs) throws SQLException {
        BuildLifeSummary result = null;
        Long buildLifeId = rs.getLong("ID");
        
        Long projectId = rs.getLong("PROJECT_ID");
        String projectName = rs.getString("PROJECT_NAME");
        Long workflowId = rs.getLong("WORKFLOW_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        Timestamp timestamp = rs.getTimestamp("START_DATE");
        Date date = null;
        if (timestamp != null) {
            date = new Date(timestamp.getTime());
        }
        
        // A NULL LATEST_STATUS comes back as 0 here, since no wasNull check follows.
        Long statusId = rs.getLong("LATEST_STATUS");
        String statusName = rs.getString("LATEST_STATUS_NAME");
        String statusColor = rs.getString("LATEST_STATUS_COLOR");
        String stampName = rs.getString("LATEST_STAMP");
        boolean inactive = rs.getInt("INACTIVE") != 0;
        
        result = new BuildLifeSummary(buildLifeId, 
                projectId, projectName, workflowId, workflowName, 
                date, statusId, statusName, statusColor, stampName, inactive);
        
        return result;
    }
    
    
    @SuppressWarnings("resource")
    public ReportSummary[] getArtifactSummariesForJobTrace(JobTrace jobTrace) 
    throws PersistenceException {
        // Builds one report summary per subdirectory of the job trace's publish directory, each a
        // copy of the first database row with the directory name as artifact name.
        List<ReportSummary> artifactSummaryList = new ArrayList<ReportSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                        this.getStatement(GET_ARTIFACT_SUMMARY));
            pstmt.setLong(1, jobTrace.getId());
            rs = pstmt.executeQuery();
            VarService vs = VarService.getInstance();
            
            // The base publish path is passed through VarService.resolve before it is used as a
            // directory.
            String unresolvedPath = PublishPathHelper.getInstance().getBasePublishPath(jobTrace);
            String resolvedPath = vs.resolve(unresolvedPath);
            File jobPubDir = new File(resolvedPath);
            // listFiles returns null when the path is not a readable directory, and the order of
            // its entries is unspecified.
            File[] childArray = jobPubDir.listFiles();

            // A null listing yields an empty result without reading any row; otherwise only the
            // first row is used and further rows are ignored.
            if (childArray != null && rs.next()) {
                ReportSummary basesummary = restoreArtifactSummary0(rs);
                for (File element : childArray) {
                    // Plain files are skipped; only directories become artifacts.
                    if(element.isDirectory()) {
                        String artifactName = element.getName();
                        // Each artifact gets its own object, built from the base summary through
                        // ReportSummary's copy constructor, before its name is set.
                        ReportSummary artifactSummary = new ReportSummary(basesummary);
                        artifactSummary.setArtifactName(artifactName);
                        artifactSummaryList.add(artifactSummary);
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        ReportSummary[] result = new ReportSummary[artifactSummaryList.size()];
        artifactSummaryList.toArray(result);
        return result;
    }
    
    
    private ReportSummary restoreArtifactSummary0(ResultSet rs) throws SQLException {
        ReportSummary result = null;
        Long jobTraceId = rs.getLong("JOB_TRACE_ID");
        String workflowName = rs.getString("WORKFLOW_NAME");
        Long workflowCaseId = rs.getLong("WORKFLOW_CASE_ID");
        Long projectId = rs.getLong("PROJECT_ID");
        String agentName = rs.getString("AGENT_NAME");        
        
        result = new ReportSummary(projectId, jobTraceId, workflowName, workflowCaseId, 
                agentName);
        
        return result;
    }

    public BuildLifeWorkflowCaseSummary[] restoreProjectWorkflowBuildLifeSummary(Long projectId) 
    throws PersistenceException {
        // Returns one run summary per row for the project dashboard, with no paging.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = 
                new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                        this.getStatement(PROJECT_WORKFLOW_DASHBOARD_SUMMARY));
            // The user id is bound first and the project id second, the reverse of most queries in
            // this class.
            pstmt.setLong(1, user.getId());
            pstmt.setLong(2, projectId);
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                buildLifeSummaryList.add(restoreBuildLifeWorkflowSummary(rs));
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }
    
    public BuildLifeWorkflowCaseSummary[] restoreFolderWorkflowBuildLifeSummary(Long folderId) 
    throws PersistenceException {
        // Folder counterpart of restoreProjectWorkflowBuildLifeSummary, also binding the user id
        // first.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = 
                new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                        this.getStatement(FOLDER_WORKFLOW_DASHBOARD_SUMMARY));
            pstmt.setLong(1, user.getId());
            pstmt.setLong(2, folderId);
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                buildLifeSummaryList.add(restoreBuildLifeWorkflowSummary(rs));
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    public IssueSummary[] restoreRecentProjectIssueSummary(Long projectId, Integer start, Integer quantity) 
    throws PersistenceException {
        // Groups rows into issues: consecutive rows with the same ISSUE_ID form one issue, and
        // each row adds a build life summary to it. start and quantity must be non-null, since
        // both are unboxed in comparisons.
        List<IssueSummary> summaryList = new ArrayList<IssueSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                        this.getStatement(PROJECT_ISSUE_BUILD_LIFE_SUMMARY));
            
            pstmt.setLong(1, projectId);
            pstmt.setLong(2, user.getId());
            
            IssueSummary is = null;
            
            // lastId starts null, so the first row always opens an issue; ISSUE_ID must be
            // non-null because equals is called on it.
            String lastId = null;
            int issueCount = 0;
            int rowCount = 0;
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String issueId = rs.getString("ISSUE_ID");

                // A change of ISSUE_ID starts a new issue, so rows must arrive grouped by issue
                // for each issue to come out once.
                if (!issueId.equals(lastId)) {
                    // quantity caps the issues counted, including those passed over by start;
                    // reaching it stops the read at the first row of the next issue.
                    if (issueCount >= quantity) {
                        break;
                    }
                    // start is compared with the row count, not the issue count. Trace: start 2,
                    // quantity 2, rows I1, I1, I2, I3: both I1 rows fall before start, so I1 is
                    // counted but not built; I2 at row 2 is built with one build life; at I3 the
                    // count is 2 and the loop ends, returning only I2.
                    if (start <= rowCount) {
                        is = restoreIssueSummary(rs);
                        summaryList.add(is);
                    }
                    ++issueCount;
                }
                // Each row at or past start is attached to the issue is points at; rows of an
                // issue passed over by start leave is null and are skipped.
                if (start <= rowCount && is != null) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    is.addBuildLifeSummary(buildLifeSummary);
                }
                ++rowCount;
                lastId = issueId;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        IssueSummary[] result = new IssueSummary[summaryList.size()];
        summaryList.toArray(result);
        return result;
    }

    @SuppressWarnings("resource")
	public IssueSummary[] restoreRecentWorkflowIssueSummary(Long workflowId, Integer start, Integer quantity) 
    throws PersistenceException {
        // Workflow counterpart with the same grouping, start and quantity rules, binding the
        // workflow id and then the user id.
        List<IssueSummary> summaryList = new ArrayList<IssueSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = this.getConnection().prepareStatement(
                        this.getStatement(WORKFLOW_ISSUE_BUILD_LIFE_SUMMARY));
            
            pstmt.setLong(1, workflowId);
            pstmt.setLong(2, user.getId());
            
            IssueSummary is = null;
            
            String lastId = null;
            int issueCount = 0;
            int rowCount = 0;
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String issueId = rs.getString("ISSUE_ID");

                if (!issueId.equals(lastId)) {
                    if (issueCount >= quantity) {
                        break;
                    }
                    if (start <= rowCount) {
                        is = restoreIssueSummary(rs);
                        summaryList.add(is);
                    }
                    ++issueCount;
                }
                if (start <= rowCount && is != null) {
                    BuildLifeSummary buildLifeSummary = restoreBuildLifeSummary0(rs);
                    is.addBuildLifeSummary(buildLifeSummary);
                }
                ++rowCount;
                lastId = issueId;
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        IssueSummary[] result = new IssueSummary[summaryList.size()];
        summaryList.toArray(result);
        return result;
    }

    @SuppressWarnings("resource")
    public BuildLifeWorkflowCaseSummary[] getLatestBuildLifeWorkflowSummaryByWorkflows(Long[] workflowIds) 
    throws PersistenceException {
        // Runs two queries: the first finds workflow case ids for the given workflows, the second
        // loads a run summary for each case found.
        List<BuildLifeWorkflowCaseSummary> buildLifeSummaryList = new ArrayList<BuildLifeWorkflowCaseSummary>();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            // One ? per workflow id, comma separated: three ids give "?,?,?".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < workflowIds.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            
            // now get all the workflow case ids for those workflowIds
            List<Long> workflowCaseIdList = new ArrayList<Long>();
            String sql = this.getStatement("LATEST_WORKFLOW_CASE_IDS_FOR_WORKFLOWS");
            // replaceAll treats the token as a regex and treats $ and \ in the replacement
            // specially; quoteReplacement makes the placeholder text literal.
            sql = sql.replaceAll("WORKFLOW_ID_ARRAY", Matcher.quoteReplacement(sb.toString()));
         
            pstmt = this.getConnection().prepareStatement(sql);
            
            // Parameter i+1 holds workflowIds[i]; every element must be non-null to be unboxed.
            for (int i = 0; i < workflowIds.length; i++) {
                pstmt.setLong(i+1, workflowIds[i]);
            }
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                workflowCaseIdList.add(rs.getLong("WORKFLOW_CASE_ID"));
            }
            
            // now get the summary for each workflow case
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < workflowCaseIdList.size(); i++) {
                if (i > 0) {
                    ids.append(",");
                }
                ids.append("?");
            }
            
            // If no case ids came back, the second query is skipped and the result is empty.
            if (!workflowCaseIdList.isEmpty()) {
                sql = this.getStatement(LATEST_BUILD_LIFE_WORKFLOW_CASE_SUMMARY_FOR_WORKFLOWS);
                // This replacement inserts only ? and commas, so no quoting is needed.
                sql = sql.replaceAll("WORKFLOW_CASE_ID_ARRAY", ids.toString());
                
                // The first result set and statement are closed before rs and pstmt are
                // reassigned, so the finally block only has the second pair to close.
                this.close(rs, pstmt);
                pstmt = this.getConnection().prepareStatement(sql);
                
                // The user id takes position 1, so case ids are bound from 2: three ids fill
                // positions 2, 3 and 4.
                pstmt.setLong(1, user.getId());
                
                for (int i = 0; i < workflowCaseIdList.size(); i++) {
                    Long workflowCaseId = workflowCaseIdList.get(i);
                    pstmt.setLong(i+2, workflowCaseId);
                }

                
                rs = pstmt.executeQuery();
                
                while (rs.next()) {
                    BuildLifeWorkflowCaseSummary bls = restoreBuildLifeWorkflowSummary(rs);
                    buildLifeSummaryList.add(bls);
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build life summary from database", e);
        }
        finally {
            this.close(rs, pstmt);
        }
        
        BuildLifeWorkflowCaseSummary[] result = new BuildLifeWorkflowCaseSummary[buildLifeSummaryList.size()];
        buildLifeSummaryList.toArray(result);
        return result;
    }

    /**
     * Protected, so a subclass can supply the handles used by the permission checks in
     * restoreBuildLifeActivitySummary.
     */
    protected Handle createHandle(Class<?> clazz, Long id) {
        return new Handle(clazz, id);
    }
    
}
