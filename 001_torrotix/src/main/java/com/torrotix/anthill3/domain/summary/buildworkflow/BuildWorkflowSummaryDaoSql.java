/*
 * Stores and reads build workflow summary rows using SQL text that the inherited getStatement
 * looks up by key. insert writes one summary by binding 22 parameters in a fixed order, and update
 * always refuses. restore turns the next row of an open result set into a summary, or returns null
 * once the rows run out. The query methods use restore in two ways: restoreAll and
 * restoreForCriteria call it in a loop, while the profile and build life lookups call it once.
 * Every query binds the inherited user's id as its first parameter.
 */
package com.torrotix.anthill3.domain.summary.buildworkflow;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BuildWorkflowSummaryDaoSql
    extends DaoSql {

    /**
     * Used to log each wrapped failure before the PersistenceException is rethrown.
     */
    private static final Logger log = Logger.getLogger(BuildWorkflowSummaryDaoSql.class);

    /**
     * Keys for the opening and closing pieces of the SQL that restoreForCriteria puts together.
     */
    private static final String RESTORE_ALL_START = "RESTORE_ALL_START";
    private static final String RESTORE_ALL_END = "RESTORE_ALL_END";
    
    /**
     * Key for the query that restoreLatestBuildWorkflowSummaryForProfile caps at one row.
     */
    private static final String RESTORE_ALL_ACTIVE_FOR_PROFILE = "RESTORE_ALL_ACTIVE_FOR_PROFILE";
    private static final String RESTORE_FOR_BUILD_LIFE_ID ="RESTORE_FOR_BUILD_LIFE_ID";  
    
    /**
     * Keys for optional filter fragments added between the start and end pieces. The project and
     * profile fragments have their "?" replaced as text, so they bind no parameters. The since
     * fragment does bind one.
     */
    private static final String CRITERIA_PROJECT_ID = "CRITERIA_PROJECT_ID";
    private static final String CRITERIA_PROFILE_ID = "CRITERIA_PROFILE_ID";
    private static final String CRITERIA_SINCE = "CRITERIA_SINCE";

 
    @Override
    public void insert(Persistent target) throws PersistenceException {
        BuildWorkflowSummary summary = (BuildWorkflowSummary)target;
        
        // The id comes from the same object that was cast above, so it is the summary's own id.
        long id = target.getId();
        PreparedStatement stmt = null;
        // The counter is increased before each bind, so parameters run from 1 to 22 in the
        // INSERT's column order. Adding a column here shifts every position after it.
        int col = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            col += 1;
            stmt.setLong(col, id);
            col += 1;
            // The second parameter is always written as 0, whatever the summary holds.
            stmt.setInt(col, 0);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.buildLifeId);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.projectId);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.profileId);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.workflowId);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.caseId);
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.userId);
            col += 1;
            // Both dates must be non-null. Otherwise getTime throws a NullPointerException, which
            // the SQLException handler below does not catch.
            stmt.setTimestamp(col, new Timestamp(summary.getStartDate().getTime()));
            col += 1;
            stmt.setTimestamp(col, new Timestamp(summary.getEndDate().getTime()));
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.environmentId);            
            col += 1;
            // The status and request source are stored by name, and restore maps them back with
            // getEnum. Both must be non-null here.
            stmt.setString(col, summary.status.getName());
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.requestId);
            col += 1;
            stmt.setString(col, summary.requestSource.getName());

            col += 1;
            // The requester is stored as two columns, its target class name and its id. restore
            // reads them back together as REQUESTER_CLASS and REQUESTER_ID.
            stmt.setString(col, summary.requesterHandle.getTargetClass().getName());
            col += 1;
            DaoSql.DaoSqlHelper.setLong(stmt, col, summary.requesterHandle);
            
            col += 1;            
            stmt.setInt(col, summary.numberOfTests);
            col += 1;
            stmt.setInt(col, summary.numberOfSuccesses);
            col += 1;
            stmt.setInt(col, summary.numberOfIssues);
            col += 1;
            stmt.setInt(col, summary.numberOfChanges);
            col += 1;
            stmt.setInt(col, summary.numberOfFilesChanged);

            col += 1;            
            stmt.setInt(col, summary.resultIndicator);

            stmt.executeUpdate();
        }
        catch (SQLException e) {
            // A SQLException is wrapped with its message, logged, and rethrown as
            // PersistenceException.
            PersistenceException ex = new PersistenceException("Error storing object in database: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // No result set is opened by an insert, so null is passed for it. stmt is still null
            // if prepareStatement failed.
            close((ResultSet) null, stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(Persistent)
     */
    public void update(Persistent obj) throws PersistenceException {
        // Summaries are write-once, so every update attempt fails.
        throw new PersistenceException("BuildWorkflowSummary can not be updated");
    }
   
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {

        // Stays null when the cursor has no next row. That null is the end signal the calling
        // loops test for.
        BuildWorkflowSummary summary = null;
    
        try {
            // Each call moves the cursor forward by exactly one row, so repeated calls walk the
            // result set.
            if (rs.next()) {
                Long id = DaoSqlHelper.readLong(rs, "ID");

                Long buildLifeId = DaoSqlHelper.readLong(rs, "BUILD_LIFE_ID");
                
                Long projectId = DaoSqlHelper.readLong(rs, "PROJECT_ID");
                Long profileId = DaoSqlHelper.readLong(rs, "PROFILE_ID");
                Long workflowId = DaoSqlHelper.readLong(rs, "WORKFLOW_ID");
    
                Long caseId = DaoSqlHelper.readLong(rs, "CASE_ID");
                
                Long userId = DaoSqlHelper.readLong(rs, "USER_ID");
    
                Timestamp startDate = rs.getTimestamp("START_DATE");
                Timestamp endDate = rs.getTimestamp("END_DATE");
    
                // The environment id is read from SERVER_GROUP_ID. It is the value insert binds at
                // position 11.
                Long environmentId = DaoSqlHelper.readLong(rs, "SERVER_GROUP_ID");
                
                WorkflowStatusEnum status = 
                    WorkflowStatusEnum.getEnum(rs.getString("STATUS"));
                
                Long requestId = DaoSqlHelper.readLong(rs, "REQUEST_ID");
                // REQUESTER_TYPE holds the request source name written at position 14.
                RequestSourceEnum requestSource = RequestSourceEnum.getEnum(rs.getString("REQUESTER_TYPE")); 
                
                Handle requesterHandle = DaoSqlHelper.readHandle(rs, "REQUESTER_CLASS", "REQUESTER_ID");
                
                // getInt returns 0 for SQL NULL, so a missing count reads as zero.
                int numberOfTests = rs.getInt("NUM_TESTS");
                int numberOfSuccesses = rs.getInt("NUM_SUCCESSES");
                int numberOfIssues = rs.getInt("NUM_ISSUES");
                int numberOfChanges = rs.getInt("NUM_CHANGES");
                int numberOfFilesChanged = rs.getInt("NUM_FILES_CHANGED");
                int resultIndicator = rs.getInt("RESULT_INDICATOR");

                // These names, the stamp, and INACTIVE are not among the values insert binds. The
                // restore queries must therefore supply them, or reading them throws SQLException.
                String projectName = rs.getString("PROJECT_NAME");
                String workflowName = rs.getString("WORKFLOW_NAME");
                String latestStamp = rs.getString("LATEST_STAMP_VALUE");
                
                // Only 0 means active, and any other value marks the build life inactive. Because
                // getInt turns NULL into 0, a NULL also counts as active.
                boolean buildLifeActive = (rs.getInt("INACTIVE") == 0);
                
                summary = new BuildWorkflowSummary();
                summary.setId(id);

                summary.buildLifeId = buildLifeId;

                summary.projectId = projectId;
                summary.profileId = profileId;
                summary.workflowId = workflowId;

                summary.caseId = caseId;
                
                summary.userId = userId;

                // Timestamp extends java.util.Date, so the JDBC values are passed straight to the
                // date setters.
                summary.setStartDate(startDate);
                summary.setEndDate(endDate);
                summary.environmentId = environmentId;
                summary.status = status;

                summary.requestId = requestId;
                summary.requestSource = requestSource;
                summary.requesterHandle = requesterHandle;

                summary.numberOfTests = numberOfTests;
                summary.numberOfSuccesses = numberOfSuccesses;
                summary.numberOfIssues = numberOfIssues;
                summary.numberOfChanges = numberOfChanges;
                summary.numberOfFilesChanged = numberOfFilesChanged;

                summary.projectName = projectName;
                summary.workflowName = workflowName;
                
                summary.latestStamp = latestStamp;
                
                summary.buildLifeActive = buildLifeActive;

                summary.resultIndicator = resultIndicator;
            }
        }
        catch (ClassNotFoundException e) {
            PersistenceException ex = new PersistenceException("Error restoring object"
                    + " from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object"
                    + " from database: " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
       
        return summary;
    }
    

    /**
     * Restores all of the build life summaries from the database which are applicable to the current user
     * 
     * @see com.torrotix.anthill3.domain.persistent.Dao#restoreAll()
     */
    public Persistent[] restoreAll()
        throws PersistenceException {
        Persistent[] result = null;
        Persistent target = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The user's id is the only parameter, so the SQL itself decides which summaries that
            // user may see.
            pstmt.setLong(1, user.getId());
            
            // Look through the result set.
            rs = pstmt.executeQuery();
            List resultList = new ArrayList();
            // The loop ends on the first null from restore, which means the cursor is exhausted.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }

            // Return the results.
            result = new Persistent[resultList.size()];
            // The array is sized exactly, so toArray fills it in place.
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }
    
    /**
     * Restores all build life summary for the given build profile
     * Defaults to restoring only the top one of the results.
     * 
     * @return null if none are found.
     */
    public BuildWorkflowSummary
    restoreLatestBuildWorkflowSummaryForProfile(Long profileId)
        throws PersistenceException {
        BuildWorkflowSummary result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_ACTIVE_FOR_PROFILE),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // setMaxRows(1) keeps only the first row, so which summary is "latest" depends wholly
            // on the query's ordering. The fetch size is only a driver hint.
            pstmt.setFetchSize(1);
            pstmt.setMaxRows(1);
            pstmt.setLong(1, user.getId());
            // profileId must not be null, because longValue would throw a NullPointerException
            // before the query runs.
            pstmt.setLong(2, profileId.longValue());

            // Look through the result set.
            rs = pstmt.executeQuery();
            // restore is called once, so an empty result gives null and any later rows are
            // ignored.
            result = (BuildWorkflowSummary)restore(rs);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    
    
    
    
    
    
    /**
     * Restores the build life summary for the given build life.
     * 
     * @return null if none is found.
     */
    public BuildWorkflowSummary
    restoreForBuildLifeId(Long buildLifeId)
        throws PersistenceException {
        BuildWorkflowSummary result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(getStatement("RESTORE_FOR_BUILD_LIFE_ID"),
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, user.getId());
            // buildLifeId must not be null, and only the first matching row is turned into a
            // summary.
            pstmt.setLong(2, buildLifeId.longValue());

            // Look through the result set.
            rs = pstmt.executeQuery();
            result = (BuildWorkflowSummary)restore(rs);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, pstmt);
        }

        return result;
    }

    
    
    
    
    
    
    
    /**
     * Builds SQL as the start piece, then whichever filter fragments apply, then the end piece. It
     * binds the user id and the optional since time, and returns up to count summaries. It never
     * returns null; no matches give an empty array.
     */
    public BuildWorkflowSummary[] restoreForCriteria(BuildWorkflowSummaryCriteria criteria)
        throws PersistenceException {
        BuildWorkflowSummary[] result = null;
        Persistent target = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            String sql = getStatement(RESTORE_ALL_START);
            
            // add the criteria
            if (criteria.hasProjectIds()) {
                // String.replace swaps every "?" in the fragment for the parenthesized id string.
                // If the criteria renders its ids as 5,7, the placeholder becomes (5,7), and no
                // bind position is used.
                sql += getStatement(CRITERIA_PROJECT_ID).replace("?", "("+ criteria.getProjectIdsAsString() + ")");
            }
            if (criteria.hasBuildProfileIds()) {
                sql += getStatement(CRITERIA_PROFILE_ID).replace("?", "(" + criteria.getBuildProfileIdsAsString() + ")");
            }
            if (criteria.getSince() != null) {
                sql += getStatement(CRITERIA_SINCE);
            }
            
            sql += getStatement(RESTORE_ALL_END);
            
            pstmt = getConnection().prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            // Bind order must follow placeholder order: the user id from the start piece first,
            // then the since time if that fragment was added.
            int index = 1;
            pstmt.setLong(index++, user.getId());

            if (criteria.getSince() != null) {
                pstmt.setTimestamp(index++, new Timestamp(criteria.getSince().getTime()));
            }
            
            // Look through the result set.
            rs = pstmt.executeQuery();
            List resultList = new ArrayList();
            
            // A null count means no limit.
            int max = criteria.getCount() != null ? criteria.getCount().intValue() : Integer.MAX_VALUE;
            
            // restore runs before the count check, so reaching the limit still consumes one more
            // row. With max 2, rows one and two are added. At count 2 a third row is read, 2 < 2
            // fails, and only two are kept. A max of 0 returns an empty array.
            for (int count = 0; ((target = restore(rs)) != null) && (count < max); count++) {
                resultList.add((BuildWorkflowSummary)target);
            }

            // Return the results.
            result = new BuildWorkflowSummary[resultList.size()];
            resultList.toArray(result);
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException(
                    "Error restoring build life summary from database: "
                            + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            // Both are closed even after an error. Either may still be null if preparing or
            // executing failed.
            close(rs, pstmt);
        }

        return result;
    }
    
    
}
