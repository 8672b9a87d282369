/*
 * Runs named daily test report summary queries over a day range, for all projects, one project or
 * one workflow. The public methods choose only a statement name and an optional scope handle.
 * getDailySummaries binds the days, any scope id and the current user id, then builds one
 * DailyTestReportSummary per row with its test, success and failure counts.
 */
package com.torrotix.anthill3.reporting.test;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the daily test report summaries of TestReporting: per day from startingDay to endingDay
 * (both counted) and report name, of all projects, of a project or of a workflow.
 */
public class TestReportingDaoSql extends DaoSql {

    public List<DailyTestReportSummary> getDailyProjectsTestReportSummary(Calendar startingDay,
            Calendar endingDay) throws PersistenceException {
        // With no scope handle the statement gets three parameters: start day, end day and user
        // id.
        return getDailySummaries("DAILY_TEST_REPORT_SUMMARY", startingDay, endingDay);
    }

    public List<DailyTestReportSummary> getDailyProjectsTestReportSummary(Handle project,
            Calendar startingDay, Calendar endingDay) throws PersistenceException {
        return getDailySummaries("DAILY_TEST_REPORT_SUMMARY_FOR_PROJECT", startingDay, endingDay, project);
    }

    public List<DailyTestReportSummary> getDailyWorkflowTestReportSummary(Handle workflow,
            Calendar startingDay, Calendar endingDay) throws PersistenceException {
        // Workflow scope binds four parameters: the days at 1 and 2, the workflow id at 3 and the
        // user id at 4.
        return getDailySummaries("DAILY_TEST_REPORT_SUMMARY_FOR_WORKFLOW", startingDay, endingDay, workflow);
    }

    /**
     * The days bind first, then the id of each scope handle, then the current user's id.
     */
    private List<DailyTestReportSummary> getDailySummaries(String statementName, Calendar startingDay,
            Calendar endingDay, Handle... scope) throws PersistenceException {
        List<DailyTestReportSummary> result = new ArrayList<DailyTestReportSummary>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(statementName));
            int col = 0;
            pstmt.setDate(++col, new Date(startingDay.getTimeInMillis()));
            pstmt.setDate(++col, new Date(endingDay.getTimeInMillis()));
            for (Handle handle : scope) {
                pstmt.setLong(++col, handle.getId());
            }
            // The user id always binds last, after any scope ids, so each named statement must end
            // with its user placeholder. The user field comes from the superclass.
            pstmt.setLong(++col, user.getId());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                DailyTestReportSummary summary =
                    new DailyTestReportSummary(rs.getString("NAME"), rs.getDate("DAY").toString());
                // getInt gives 0 for an SQL NULL count.
                summary.setNumberOfTests(rs.getInt("NUM_TESTS"));
                summary.setNumberOfSuccesses(rs.getInt("NUM_SUCCESSES"));
                summary.setNumberOfFailures(rs.getInt("NUM_FAILURES"));
                result.add(summary);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring test report summary from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        return result;
    }
}
