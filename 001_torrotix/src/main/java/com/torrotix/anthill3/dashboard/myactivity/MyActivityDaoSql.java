/*
 * Reads the current user's activity rows (request, build life, workflow case, project and
 * workflow) from the database and turns them into MyActivity objects for paged display. Three
 * Page-based lookups pick a named statement, plain or preflight, for all activity, one project or
 * one workflow. They bind the user id and any extra id, then hand the result set to
 * restoreActivity, which walks every row to count them and keeps only rows the Page covers. The
 * filter-based lookup instead builds its statement from named fragments, binds values in the order
 * the fragments were appended, and pages by moving the cursor. Statements are closed in finally
 * blocks, and close failures are ignored.
 */
package com.torrotix.anthill3.dashboard.myactivity;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The constants below are keys passed to getStatement, not SQL text; the FILTER and ORDER keys
 * name fragments appended after MYACTIVITY_SUMMARY.
 */
public class MyActivityDaoSql extends DaoSql {

    private static final String GET_ACTIVITY = "GET_ACTIVITY";

    private static final String GET_ACTIVITY_FOR_PROJECT = "GET_ACTIVITY_FOR_PROJECT";

    private static final String GET_ACTIVITY_FOR_WORKFLOW = "GET_ACTIVITY_FOR_WORKFLOW";

    private static final String GET_PREFLIGHT_ACTIVITY = "GET_PREFLIGHT_ACTIVITY";

    private static final String GET_PREFLIGHT_ACTIVITY_FOR_PROJECT = "GET_PREFLIGHT_ACTIVITY_FOR_PROJECT";

    private static final String GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW = "GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW";

    private static final String MYACTIVITY_SUMMARY = "MYACTIVITY_SUMMARY";

    /**
     * Each FILTER fragment is appended together with exactly one bound value, while each ORDER
     * fragment is followed only by a space and ASC or DESC.
     */
    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_BUILD_LIFE_ID";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER";

    private static final String MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER = "MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER";

    /**
     * Returns the page of the current user's activity across all projects, using the preflight
     * statement when preflight is true; the statement's only parameter is the user id, and any
     * SQLException is wrapped in a PersistenceException.
     */
    public PageQueryResult getMyActivity(Page page, boolean preflight)
        throws PersistenceException {
        // A null page is rejected before any statement lookup or database work happens.
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY);
        }
        else {
            sql = getStatement(GET_ACTIVITY);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {

                pstmt.setLong(1, user.getId());

                ResultSet rs = pstmt.executeQuery();

                // restoreActivity reads the result set while the statement is still open; the
                // finally block below closes it only after the result has been built.
                PageQueryResult result = restoreActivity(rs, page);

                return result;
            }
            finally {
                // Failures while closing are discarded so they cannot replace the returned result
                // or a SQLException already being thrown.
                try {
                    pstmt.close();
                }
                catch (Throwable swallow) {
                    // swallow this;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build from database", e);
        }

    }

    /**
     * Returns one page of the current user's activity in a single workflow, filtered and sorted by
     * the QueryFilter. Filter names other than stamp, status and user are ignored. Example:
     * filters stamp "1.2" then user "bob" give MYACTIVITY_SUMMARY plus the LATEST_STAMP fragment
     * plus the USER fragment, bound as user id, workflowId, "1.2", "bob". Unlike the Page methods,
     * SQLException reaches the caller unwrapped.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<MyActivity> getMyActivityWithFilter(QueryFilter filter, Long workflowId)
            throws SQLException, PersistenceException {

        QueryResult result = new QueryResult();
        List resultList = new ArrayList();

        String statement = getStatement(MYACTIVITY_SUMMARY);

        // Values are collected in the same order as their fragments are appended, so the binding
        // loop below lines each one up with its placeholder.
        ArrayList substitutions = new ArrayList();

        for (String field : filter.getFilterFieldNames()) {
            // Only the first value of each filter field is used; get(0) throws if a field has an
            // empty value list.
            String filterValue = filter.getFilterValues(field).get(0);

            if ("stamp".equals(field)) {
                substitutions.add(filterValue);
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_LATEST_STAMP);
            }
            else if ("status".equals(field)) {
                substitutions.add(filterValue);
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_STATUS);
            }
            else if ("user".equals(field)) {
                substitutions.add(filterValue);
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_FILTER_USER);
            }
        }

        // At most one order fragment is appended, followed by a space and ASC or DESC; a null or
        // unrecognised order field adds no ORDER fragment at all.
        String orderField = filter.getOrderField();
        String orderType = filter.isDescending() ? "DESC" : "ASC";

        if (orderField != null) {
            if ("id".equals(orderField)) {
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_BUILD_LIFE_ID)
                        + " " + orderType;
            }
            else if ("stamp".equals(orderField)) {
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_LATEST_STAMP)
                        + " " + orderType;
            }
            else if ("status".equals(orderField)) {
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_STATUS)
                        + " " + orderType;
            }
            else if ("date".equals(orderField)) {
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_END_DATE)
                        + " " + orderType;
            }
            else if ("user".equals(orderField)) {
                statement = statement + getStatement(MYACTIVITY_SUMMARY_FOR_BUILDLIFE_ORDER_USER)
                        + " " + orderType;
            }
        }

        // A scroll-insensitive, read-only cursor is requested because the paging code below jumps
        // with absolute and last.
        PreparedStatement stmt = getConnection().prepareStatement(statement,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        try {
        int index = 0;
        // The first two placeholders are always the user id and the workflow id, so filter values
        // start at index 3.
        index++; stmt.setLong(index, user.getId());
        index++; stmt.setLong(index, workflowId);


        for (Object o : substitutions) {
            if (o instanceof String) {
                index++;
                stmt.setString(index, (String) o);
            }
            else if (o instanceof Long) {
                index++;
                stmt.setLong(index, (Long) o);
            }
        }

        ResultSet rs = stmt.executeQuery();

        // Scroll to start of page
        rs.setFetchSize(filter.getRowsPerPage());
        // Rows before the page are skipped by placing the cursor on the last row of the previous
        // page: page 3 with 10 rows per page gives firstRow 20, absolute(20) lands on row 20, and
        // the first next() below reads row 21. Page 1 gives 0 and leaves the cursor before the
        // first row.
        int firstRow = (filter.getPageNumber() - 1) * filter.getRowsPerPage();
        if (firstRow > 0) {
            int row = firstRow;
            if (row < 1) {
                rs.beforeFirst();
            } else {
                rs.absolute(row);
            }
        }

        // Reads at most rowsPerPage rows and stops when the set runs out, so the last page may be
        // shorter.
        for (int i = 0; i < filter.getRowsPerPage(); i++) {
            if (rs.next() == false) {
                break;
            }

            Long requestId = DaoSql.DaoSqlHelper.readLong(rs, "REQ_ID");
            Long buildLifeId = DaoSql.DaoSqlHelper.readLong(rs, "BL_ID");
            Long workflowCaseId = DaoSql.DaoSqlHelper.readLong(rs, "WC_ID");
            String project = rs.getString("P_NAME");
            Long projectId = DaoSql.DaoSqlHelper.readLong(rs, "P_ID");
            String workflow = rs.getString("W_NAME");
            String requestStatus = rs.getString("REQ_STATUS");
            String workflowStatus = rs.getString("WC_STATUS");
            String stamp = rs.getString("BL_STAMP");
            Date startDate = rs.getTimestamp("WC_START_DATE");
            Date endDate = rs.getTimestamp("WC_END_DATE");

            // Each activity gets the workflowId argument; no W_ID column is read here, unlike in
            // restoreActivity.
            MyActivity activity = new MyActivity(requestId, buildLifeId,
                    workflowCaseId, project, projectId, workflow, workflowId,
                    BuildRequestStatusEnum.getEnum(requestStatus), WorkflowStatusEnum.getEnum(workflowStatus),
                    stamp, startDate, endDate);

            resultList.add(activity);
        }

        // Moving to the last row makes getRow the total row count, whichever page was read; for an
        // empty set last() finds no row and getRow gives 0.
        rs.last();
        result.setTotalRecords(rs.getRow());
        result.setResults(resultList);

        return result;
        }
        finally {
            try {
                stmt.close();
            }
            catch (Throwable swallow) {
                // swallow this;
            }
        }
    }

    /**
     * Same flow as getMyActivity, narrowed to one project: parameter 1 is the user id and
     * parameter 2 the project id.
     */
    public PageQueryResult getMyActivityForProject(Page page, long projectId,
                                                   boolean preflight)
    throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY_FOR_PROJECT);
        }
        else {
            sql = getStatement(GET_ACTIVITY_FOR_PROJECT);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {

                pstmt.setLong(1, user.getId());
                pstmt.setLong(2, projectId);

                ResultSet rs = pstmt.executeQuery();

                PageQueryResult result = restoreActivity(rs, page);

                return result;
            }
            finally {
                try {
                    pstmt.close();
                }
                catch (Throwable swallow) {
                    // swallow this;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build from database", e);
        }

    }

    /**
     * Same flow as getMyActivity, narrowed to one workflow: parameter 1 is the user id and
     * parameter 2 the workflow id.
     */
    public PageQueryResult getMyActivityForWorkflow(Page page, long workflowId,
                                                    boolean preflight)
    throws PersistenceException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        String sql = null;
        if (preflight) {
            sql = getStatement(GET_PREFLIGHT_ACTIVITY_FOR_WORKFLOW);
        }
        else {
            sql = getStatement(GET_ACTIVITY_FOR_WORKFLOW);
        }

        try {
            Connection conn = getConnection();

            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {

                pstmt.setLong(1, user.getId());
                pstmt.setLong(2, workflowId);

                ResultSet rs = pstmt.executeQuery();

                PageQueryResult result = restoreActivity(rs, page);
                return result;
            }
            finally {
                try {
                    pstmt.close();
                }
                catch (Throwable swallow) {
                    // swallow this;
                }
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring build from database", e);
        }

    }

    /**
     * Reads every row of the result set so the total count is exact, but builds MyActivity objects
     * only for rows whose zero-based position page.contains accepts. Example: with 45 rows and a
     * page accepting positions 10 to 19, rows 11 to 20 become objects and the count is 45. The
     * whole set is scanned even after the page is filled.
     */
    protected PageQueryResult restoreActivity(ResultSet rs, Page page)
        throws SQLException {
        if (page == null) {
            throw new NullPointerException("page");
        }

        int count = 0;
        List activityList = new ArrayList();
        while (rs.next()) {
            count++;

            // count was already incremented for this row, so count - 1 is its zero-based position.
            if (page.contains(count - 1)) {
                Long requestId = DaoSql.DaoSqlHelper.readLong(rs, "REQ_ID");
                Long buildLifeId = DaoSql.DaoSqlHelper.readLong(rs, "BL_ID");
                Long workflowCaseId = DaoSql.DaoSqlHelper.readLong(rs, "WC_ID");
                String project = rs.getString("P_NAME");
                Long projectId = DaoSql.DaoSqlHelper.readLong(rs, "P_ID");
                String workflow = rs.getString("W_NAME");
                // Each row supplies its own workflow id here, since the all-activity and project
                // queries are not bound to one workflow.
                Long workflowId = DaoSql.DaoSqlHelper.readLong(rs, "W_ID");
                String requestStatus = rs.getString("REQ_STATUS");
                String workflowStatus = rs.getString("WC_STATUS");
                String stamp = rs.getString("BL_STAMP");
                Date startDate = rs.getTimestamp("WC_START_DATE");
                Date endDate = rs.getTimestamp("WC_END_DATE");

                MyActivity activity = new MyActivity(requestId, buildLifeId,
                    workflowCaseId, project, projectId, workflow, workflowId, BuildRequestStatusEnum.getEnum(requestStatus),
                    WorkflowStatusEnum.getEnum(workflowStatus), stamp, startDate, endDate);

                activityList.add(activity);
            }

        }

        // The count passed is the total number of rows read, not the size of the page's list.
        return new PageQueryResult(count, page, activityList);
    }
}
