package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.dashboard.Page;
import com.torrotix.anthill3.dashboard.PageQueryResult;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.StringUtil;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * SQL storage for Task rows. Statement names are looked up through getStatement(), and each
 * statement's placeholder and column order must match the order of the set and get calls here.
 */
public class TaskDaoSql
    extends DaoSql<Task> {

    private static final Logger log = Logger.getLogger(TaskDaoSql.class.getName());

    private static final String RESTORE_ALL_OPEN_TASKS = "RESTORE_ALL_OPEN";
    private static final String RESTORE_ALL_BY_STATE = "RESTORE_ALL_BY_STATE";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_OPEN_FOR_PROJECT = "RESTORE_ALL_OPEN_FOR_PROJECT";
    private static final String RESTORE_ALL_FOR_PROJECT_BY_STATE = "RESTORE_ALL_FOR_PROJECT_BY_STATE";
    private static final String RESTORE_ALL_FOR_JOB_TRACE = "RESTORE_ALL_FOR_JOB_TRACE";
    private static final String GET_TASKS_BY_USER = "GET_OPEN_TASKS_BY_USER";
    private static final String GET_TASKS_BY_USER_AND_PROJECT = "GET_OPEN_TASKS_BY_USER_AND_PROJECT";
    private static final String GET_TASKS_BY_USER_AND_WORKFLOW = "GET_OPEN_TASKS_BY_USER_AND_WORKFLOW";

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    @Override
    public void insert(Task obj)
    throws PersistenceException {
        long id = obj.getId();

        long ver = obj.getVer();

        try {
            // convert dates to timestamps
            Timestamp expirationTimeStamp = null;
            if (obj.getExpirationDate() != null) {
                expirationTimeStamp = new Timestamp(obj.getExpirationDate().getTime());
            }
            Timestamp completeTimestamp = null;
            if (obj.getCompletionDate() != null) {
                completeTimestamp = new Timestamp(obj.getCompletionDate().getTime());
            }
            
            // get a short for the completed state
            short completed = (short) (obj.isCompleted() ? 1 : 0);

            PreparedStatement stmt =
                getConnection().prepareStatement(getStatement("INSERT"));

            try {
                // Parameter order must match the INSERT statement. The concrete class name is
                // stored so readResultSet can pick the marshaller for the right Task type.
                int col = 0;
                stmt.setLong(++col, id);
                stmt.setLong(++col, ver);
                stmt.setString(++col, obj.getClass().getName());
                DaoSql.DaoSqlHelper.setXml(stmt, ++col, obj);
                stmt.setTimestamp(++col, new Timestamp(obj.getCreationDate().getTime()));
                stmt.setTimestamp(++col, expirationTimeStamp);
                stmt.setTimestamp(++col, completeTimestamp);
                // Stored as 1 or 0. readResultSet treats only 1 as completed.
                stmt.setShort(++col, completed);
                // getRoleId() is unboxed to a long here, so a role id must be set before saving.
                stmt.setLong(++col, obj.getRoleId());
                // setLong cannot take null, so a missing completer is bound as SQL NULL.
                if (obj.getUserWhoCompletedId() == null) {
                    stmt.setNull(++col, Types.NUMERIC);
                }
                else {
                    stmt.setLong(++col, obj.getUserWhoCompletedId());
                }
                // A job trace must have been set. Its handle id fills the last column.
                stmt.setLong(++col, obj.jobTraceHandle.getId());

                stmt.executeUpdate();
            }
            finally {
                close(stmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error storing " + obj.getClass().getSimpleName() + " in database.", e);
        }
        catch (MarshallingException e) {
            throw new PersistenceException(
                "Error storing " + obj.getClass().getSimpleName() + " in database.", e);
        }
    }

    /**
     * Optimistic locking. The row is updated only where its id and old version still match, and
     * the version rises by one, e.g. 4 to 5.
     */
    @Override
    public void update(Task obj)
    throws PersistenceException {
        long id = obj.getId();
        long oldVer = obj.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        try {
            // convert dates to timestamps
            Timestamp expirationTimeStamp = null;
            if (obj.getExpirationDate() != null) {
                expirationTimeStamp = new Timestamp(obj.getExpirationDate().getTime());
            }
            Timestamp completeTimestamp = null;
            if (obj.getCompletionDate() != null) {
                completeTimestamp = new Timestamp(obj.getCompletionDate().getTime());
            }
            
            // get a short for the completed state
            short completed = 0;
            if (obj.isCompleted()) {
                completed = 1;
            }

            PreparedStatement stmt =
                getConnection().prepareStatement(getStatement("UPDATE"));

            try {
                int col = 0;
                stmt.setLong(++col, newVer);
                stmt.setString(++col, obj.getClass().getName());
                DaoSql.DaoSqlHelper.setXml(stmt, ++col, obj);
                stmt.setTimestamp(++col, new Timestamp(obj.getCreationDate().getTime()));
                stmt.setTimestamp(++col, expirationTimeStamp);
                stmt.setTimestamp(++col, completeTimestamp);
                stmt.setShort(++col, completed);
                stmt.setLong(++col, obj.getRoleId());
                if (obj.getUserWhoCompletedId() == null) {
                    stmt.setNull(++col, Types.NUMERIC);
                }
                else {
                    stmt.setLong(++col, obj.getUserWhoCompletedId());
                }
                stmt.setLong(++col, obj.jobTraceHandle.getId());
                // Id and old version bind the WHERE clause, so they come after all the SET values.
                stmt.setLong(++col, obj.getId());
                stmt.setLong(++col, oldVer);

                int updateCount = stmt.executeUpdate();

                // No row matched, so another writer changed or removed the row after it was read.
                if (0 == updateCount) {
                    throw new ConcurrentModificationException();
                }
            }
            finally {
                close(stmt);
            }

            // The new version is kept only after the row was written. Any failure leaves the
            // object at oldVer.
            obj.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error storing " + obj.getClass().getSimpleName() + " in database.", e);
        }
        catch (MarshallingException e) {
            throw new PersistenceException(
                "Error storing " + obj.getClass().getSimpleName() + " in database.", e);
        }
    }

    /**
     * Reads just the next row and returns null once rows run out. restoreTasks relies on this to
     * walk a result set one task at a time.
     */
    @Override
    public Task restore(ResultSet rs)
    throws PersistenceException {
        Task result = null;

        try {
            if (rs.next()) {
                result = readResultSet(rs);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error restoring " + Task.class.getSimpleName() + " from database.", e);
        }

        return result;
    }
    
    /**
     * Expects the cursor already on a row. Scalar columns come first and the XML body last, the
     * order the restore SELECT must use.
     */
    protected Task readResultSet(ResultSet rs)
    throws SQLException, PersistenceException {
        Task result;
        
        int col = 0;
        
        Long id = rs.getLong(++col);
        long ver = rs.getLong(++col);
        String className = rs.getString(++col);
        Timestamp createTimestamp = rs.getTimestamp(++col);
        Timestamp expireTimestamp = rs.getTimestamp(++col);
        Timestamp completeTimestamp = rs.getTimestamp(++col);
        short completed = rs.getShort(++col);
        Long roleId = rs.getLong(++col);
        // The completer column may be NULL. The helper is used because getLong would turn NULL
        // into 0.
        Long userId = DaoSql.DaoSqlHelper.readLong(rs, ++col);
        Long jobTraceId = rs.getLong(++col);

        Reader reader = rs.getCharacterStream(++col);

        try {
            // The stored class name picks the marshaller, so each row comes back as its own Task
            // subclass.
            result = (Task) getMarshaller(className).loadFrom(reader);
        }
        catch (MarshallingException e) {
            throw new PersistenceException(
                "Error restoring " + Task.class.getSimpleName() + " from database.", e);
        }
        
        // Fields are assigned directly rather than through the setters and their setDirty() calls,
        // so a freshly read task is not marked dirty.
        result.setId(id);
        result.setVer(ver);
        result.setNew(false);
        // The handle is always built from the stored id. The trace itself is fetched only when
        // getJobTrace() is called.
        result.jobTraceHandle = new Handle(BuildLifeJobTrace.class, jobTraceId);
        
        if (createTimestamp != null) {
            result.creationDate = new Date(createTimestamp.getTime());
        }
        if (expireTimestamp != null) {
            result.expirationDate = new Date(expireTimestamp.getTime());
        }
        if (completeTimestamp != null) {
            result.completionDate = new Date(completeTimestamp.getTime());
        }
        result.completed = (completed == 1);
        
        result.roleId = roleId;
        
        if (userId != null) {
            result.userWhoCompletedId = userId;
        }
        
        return result;
    }

    /**
     * Gets all open tasks.
     * @return  An array of tasks.
     * @throws PersistenceException  On errors.
     */
    public Task[] restoreAllOpen()
    throws PersistenceException {
        return super.restoreAllForQuery(
            RESTORE_ALL_OPEN_TASKS,
            Task[].class);
    }
    
    /**
     * Gets all open tasks assigned to a project.
     * @param projectId  The ID of the project.
     * @return  An array of tasks.
     * @throws PersistenceException  On errors.
     */
    public Task[] restoreAllOpenForProject(Long projectId)
    throws PersistenceException {
        return super.restoreAllForQuery(
            RESTORE_ALL_OPEN_FOR_PROJECT,
            Task[].class,
            projectId);
    }

    /**
     * Picks one of four queries depending on which filters are given. Paging happens while
     * reading: start skips rows and quantity caps the kept tasks.
     */
    public Task[] restoreTasks(Long projectId, Boolean completed, 
            Integer start, Integer quantity)
    throws PersistenceException {
        List<Task> resultList = new ArrayList<Task>();
        
        try {
            PreparedStatement stmt;
            
            // if a project is specified
            if (projectId != null && completed != null) {
                // project and state are specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_FOR_PROJECT_BY_STATE, 
                    this.asList(projectId, 
                    (short)(completed.booleanValue() ? 1 : 0)));
            }
            else if (projectId != null) {
                // only a project is specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_FOR_PROJECT,
                    this.asList(projectId));
            }
            else if (completed != null) {
                // only a completion state is specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_BY_STATE, 
                    this.asList(user,
                    (short)(completed.booleanValue() ? 1 : 0)));
            }
            else {
                // neither is specified
                stmt = this.prepareStatement("RESTORE_ALL", this.asList(user));
            }
            
            try {
                ResultSet rs = stmt.executeQuery();
                try {
                    Task task = null;
                    int rowCount = 0;
                    // Rows before start are still read and unmarshalled, then dropped. With start
                    // 20 and quantity 10, rows 0 to 29 are read and rows 20 to 29 are kept.
                    while ((quantity == null || resultList.size() < quantity.intValue())
                            && (task = this.restore(rs)) != null) {
                        if (start == null || rowCount >= start.intValue()) {
                            resultList.add(task);
                        }
                        rowCount++;
                    }
                }
                finally {
                    this.close(rs);
                }
            }
            finally {
                this.close(stmt);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring " +
                    Task.class.getSimpleName() +
                    " from database.", e);
        }
        
        return resultList.toArray(new Task[0]);
    }
    
    /**
     * Get the array of tasks depending on project, completion state, stamp 
     * and page info specified.
     * @param projectId The record id of the project to restrict the query by, 
     *      or null to indicate no project restriction.
     * @param stamp The stamp pattern to restrict the result by, with % as a
     *      wildcard, or empty to indicate no restriction.
     * @param completed The completion state to restrict the query by, or null
     *      to indicate no restriction.  true indicates restriction to 
     *      completed tasks only, false indicates restriction to incomplete 
     *      tasks only.
     * @param start The index within the query results where the result page 
     *      begins, or null to indicate the first row.
     * @param quantity The maximum number of tasks to retrieve, or null to 
     *      indicate unbounded.
     * @return The array of tasks satisfying the query.
     * @throws PersistenceException
     */
    public Task[] restoreTasks(Long projectId, 
            String stamp, Boolean completed, 
            Integer start, Integer quantity)
    throws PersistenceException {
	    Task[] result = new Task[0];

	    // The stamp filter runs after start and quantity have been applied, so a page can hold
	    // fewer than quantity tasks.
	    Task[] tasks = this.restoreTasks(projectId, completed, start, quantity);

	    // If a stamp has been provided, 
	    // further reduce the list to only those matching.
	    if (!StringUtil.isEmpty(stamp)) {
	        // Only % becomes a wildcard, and all other characters are matched literally.
	        // matches() needs the whole stamp to fit, e.g. "1.%" matches "1.0.3" but not
	        // "1x0".
	        Pattern pattern = Pattern.compile(Pattern.quote(stamp).replace("%", "\\E.*\\Q"));
	        List<Task> temp = new ArrayList<Task>();
	        String stampValue;
	        Matcher matcher;
	        for (Task task : tasks) {
	            stampValue = task.getBuildLife().getLatestStampValue();
	            matcher = pattern.matcher(stampValue);
	            if (matcher.matches()) {
	                temp.add(task);
	            }
	        }
	        result = temp.toArray(new Task[0]);
	    }
	    // If no stamp was provided, just return the given list.
	    else {
	        result = tasks;
	    }

	    return result;
	}

    /**
     * Get the count of tasks depending on project and completion state.
     * @param projectId The record id of the project to restrict the query by, 
     *      or null to indicate no project restriction.
     * @param completed The completion state to restrict the query by, or null
     *      to indicate no restriction.  true indicates restriction to 
     *      completed tasks only, false indicates restriction to incomplete 
     *      tasks only.
     * @return The count of tasks satisfying the query.
     * @throws PersistenceException
     */
    public Integer getTaskCount(Long projectId, Boolean completed)
    throws PersistenceException {
        // Counts by walking every row of the same queries restoreTasks uses, not with a COUNT
        // query.
        int result = 0;

        try {
            PreparedStatement stmt;
            
            // if a project is specified
            if (projectId != null && completed != null) {
                // project and state are specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_FOR_PROJECT_BY_STATE, 
                    this.asList(projectId, 
                    (short)(completed.booleanValue() ? 1 : 0)));
            }
            else if (projectId != null) {
                // only a project is specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_FOR_PROJECT,
                    this.asList(projectId));
            }
            else if (completed != null) {
                // only a completion state is specified
                stmt = this.prepareStatement(
                    RESTORE_ALL_BY_STATE, 
                    this.asList(user,
                    (short)(completed.booleanValue() ? 1 : 0)));
            }
            else {
                // neither is specified
                stmt = this.prepareStatement("RESTORE_ALL", this.asList(user));
            }
            
            try {
                ResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        result++;
                    }
                }
                finally {
                    this.close(rs);
                }
            }
            finally {
                this.close(stmt);
            }
        } 
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring " +
                    Task.class.getSimpleName() +
                    " from database.", e);
        }
        
        return result;
    }

    /**
     * Restores all tasks attached to a job trace.
     * 
     * @param jobTrace The job trace to restore tasks for.
     * @return An array of tasks.
     * @throws PersistenceException On errors.
     */
    public Task[] restoreTasksForJobTrace(JobTrace jobTrace)
    throws PersistenceException {
        return super.restoreAllForQuery(
            RESTORE_ALL_FOR_JOB_TRACE,
            Task[].class,
            jobTrace);
    }

    /**
     * Get a limited set of tasks for the current user.
     * @param page The page object to control the range
     *      of data returned from the underlying database.
     * @return The collection of tasks after applying the page constraint.
     */
    public PageQueryResult<Task> getOpenTasksForCurrentUser(Page page)
    throws PersistenceException {
        
        if (page == null){
            throw new IllegalArgumentException("The parameter page must be non-null.");
        }
        
        try {
            Connection conn = getConnection();

            // Relies on the jdbc driver support for setFetchSize.
            PreparedStatement pstmt = conn.prepareStatement(getStatement(GET_TASKS_BY_USER));

            try {
                // Fetch size follows the page length, a hint to the driver for how many rows to
                // pull per round trip.
                pstmt.setFetchSize(page.getLength());
                pstmt.setLong(1, user.getId());
                ResultSet rs = pstmt.executeQuery();

                try {
                    return restoreUserTasks(rs, page);
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }

        }
        catch (SQLException e) {
            throw new PersistenceException(
                "Error restoring " + Task.class.getSimpleName() + " from database.", e);
        }
    }

    /**
     * Get a limited set of project-related tasks for the current user.
     * @param projectId The id of the project.
     * @param page The page object records how much of the data set has already been return to the user.
     * @return The collection of tasks after applying the page constraint.
     */
    public PageQueryResult<Task> getOpenTasksForCurrentUserAndProject(long projectId, Page page)
    throws PersistenceException {

        if (page == null){
            throw new IllegalArgumentException("The parameter page must be non-null.");
        }

        try {
            Connection conn = getConnection();

            // Relies on the jdbc driver support for setFetchSize.
            PreparedStatement pstmt = conn.prepareStatement(getStatement(GET_TASKS_BY_USER_AND_PROJECT));

            try {
                pstmt.setFetchSize(page.getLength());
                // Project id binds first and user id second, matching the statement's
                // placeholders.
                pstmt.setLong(1, projectId);
                pstmt.setLong(2, user.getId());
                ResultSet rs = pstmt.executeQuery();

                try {
                    return restoreUserTasks(rs, page);
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring " + Task.class.getSimpleName() + " from database.", e);
        }
    }

    /**
     * Get a limited set of workflow-related tasks for the current user.
     * @param workflowId The id of the workflow.
     * @param page The page object records how much of the data set has already been return to the user.
     * @return The collection of tasks after applying the page constraint.
     */
    public PageQueryResult<Task> getOpenTasksForCurrentUserAndWorkflow(long workflowId, Page page)
    throws PersistenceException {

        if (page == null){
            throw new IllegalArgumentException("The parameter page must be non-null.");
        }

        try {
            Connection conn = getConnection();

            // Relies on the jdbc driver support for setFetchSize.
            PreparedStatement pstmt = conn.prepareStatement(getStatement(GET_TASKS_BY_USER_AND_WORKFLOW));

            try {
                pstmt.setFetchSize(page.getLength());
                // Workflow id binds first and user id second, matching the statement's
                // placeholders.
                pstmt.setLong(1, workflowId);
                pstmt.setLong(2, user.getId());
                ResultSet rs = pstmt.executeQuery();

                try {
                    return restoreUserTasks(rs, page);
                }
                finally {
                    close(rs);
                }
            }
            finally {
                close(pstmt);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException(
                    "Error restoring " + Task.class.getSimpleName() + " from database.", e);
        }
    }

    /**
     * Reads the tasks from the given result set
     * per the criteria of the given page object.
     * @param rs The jdbc result set to read from.
     * @param page The page object record where the iterator is in
     * the query output stream.
     * @return The collection of Task objects after applying the page criteria.
     * Never returns null.
     */
    private PageQueryResult<Task> restoreUserTasks(ResultSet rs, Page page)
    throws SQLException, PersistenceException {

        if (rs == null){
            throw new IllegalArgumentException("The parameter rs must be non-null.");
        }
        if (page == null){
            throw new IllegalArgumentException("The parameter page must be non-null.");
        }

        // Every row is walked, so count ends as the full result size, but only rows inside the
        // page are unmarshalled. 57 rows with a page of 10 give a count of 57 and at most 10
        // tasks.
        List<Task> taskList = new ArrayList<Task>();
        int count = 0;
        while (rs.next()) {
            if (page.contains(count)){
                taskList.add(readResultSet(rs));
            }
            count++;
        }

        return new PageQueryResult<Task>(count, page, taskList);
    }
    
    /**
     * Prepares a statement by loading the named SQL statement
     * and configuring it with parameters.  The caller is responsible for closing
     * the result.
     * @param statementName The name of the SQL statement to prepare.
     * @param params The parameters to configure the prepared statement with.  Must
     * not be null.
     * @return The prepared statement.  This result must be released with
     * {@link #close(java.sql.PreparedStatement)}.
     * @throws SQLException On issues obtaining a SQL connection or preparing the
     * statement.
     */
    PreparedStatement prepareStatement(String statementName, List<Object> params)
    throws SQLException {
        // The statement is closed here only if binding fails. On success, the caller owns it and
        // must close it.
        boolean success = false;
        PreparedStatement stmt = getConnection().prepareStatement(getStatement(statementName));
        try {
            setParameters(stmt, params);
            success = true;
        }
        finally {
            if (!success) {
                close(stmt);
            }
        }
        
        return stmt;
    }
    
    /**
     * Generate a fixed-size list backed by the specified array of
     * objects.
     * @param objects The list of objects to include.
     * @return The fixed-size list.
     */
    List<Object> asList(Object... objects) {
        // The list is fixed-size, so callers cannot add parameters to it.
        return Arrays.asList(objects);
    }
}
