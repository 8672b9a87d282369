/*
 * Runs named per-day count queries for commits or changed files over a day range, either unscoped
 * or limited to one project or workflow. Each public method only picks the statement name, the
 * result type flag and the scope handle. getPerDay does the JDBC work: it binds the days and then
 * the scope ids, and maps each row to a CommitsPerDay or ChangesPerDay. SQL failures surface as
 * PersistenceException.
 */
package com.torrotix.anthill3.reporting.sourcechange;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.metrics.ChangesPerDay;
import com.torrotix.anthill3.metrics.CommitsPerDay;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the commits and the changed files per day of SourceChangeReporting, from startDay to
 * endDay (both counted): of all repositories, or per workflow of a project or of one workflow.
 */
public class SourceChangeReportingDaoSql extends DaoSql {

    public List<CommitsPerDay> getCommitsPerDay(Calendar startDay, Calendar endDay) throws PersistenceException {
        // True makes getPerDay build CommitsPerDay objects, which matches this method's declared
        // return type. The flag and the return type must agree, because the unchecked cast would
        // not catch a mismatch.
        return getPerDay("COMMITS_PER_DAY", true, startDay, endDay);
    }

    public List<CommitsPerDay> getCommitsPerDayForProject(Handle project, Calendar startDay, Calendar endDay)
    throws PersistenceException {
        return getPerDay("COMMITS_PER_DAY_FOR_PROJECT", true, startDay, endDay, project);
    }

    public List<CommitsPerDay> getCommitsPerDayForWorkflow(Handle workflow, Calendar startDay, Calendar endDay)
    throws PersistenceException {
        return getPerDay("COMMITS_PER_DAY_FOR_WORKFLOW", true, startDay, endDay, workflow);
    }

    public List<ChangesPerDay> getChangesPerDay(Calendar startDay, Calendar endDay) throws PersistenceException {
        return getPerDay("CHANGES_PER_DAY", false, startDay, endDay);
    }

    public List<ChangesPerDay> getChangesPerDayForProject(Handle project, Calendar startDay, Calendar endDay)
    throws PersistenceException {
        return getPerDay("CHANGES_PER_DAY_FOR_PROJECT", false, startDay, endDay, project);
    }

    public List<ChangesPerDay> getChangesPerDayForWorkflow(Handle workflow, Calendar startDay, Calendar endDay)
    throws PersistenceException {
        return getPerDay("CHANGES_PER_DAY_FOR_WORKFLOW", false, startDay, endDay, workflow);
    }

    /**
     * One CommitsPerDay (commits) or ChangesPerDay per row; the days bind first, then the id of
     * each scope handle.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> getPerDay(String statementName, boolean commits, Calendar startDay, Calendar endDay,
            Handle... scope) throws PersistenceException {
        List<Object> result = new ArrayList<Object>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(getStatement(statementName));
            // Parameters are numbered from 1. The pre-increment puts the start day at 1, the end
            // day at 2 and each scope id after them, so a project query binds the project id at 3.
            // Each named statement must list its placeholders in that order.
            int col = 0;
            pstmt.setDate(++col, new Date(startDay.getTimeInMillis()));
            pstmt.setDate(++col, new Date(endDay.getTimeInMillis()));
            // With no scope handles this loop binds nothing, and only the two days are set.
            for (Handle handle : scope) {
                pstmt.setLong(++col, handle.getId());
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String workflowName = rs.getString("WORKFLOW_NAME");
                // getLong returns 0 for an SQL NULL count, so such a row yields a zero count
                // instead of being skipped.
                Long count = Long.valueOf(rs.getLong("NUM"));
                Date day = rs.getDate("DAY");
                result.add(commits ? new CommitsPerDay(workflowName, count, day)
                    : new ChangesPerDay(workflowName, count, day));
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring source changes per day from database", e);
        }
        finally {
            // Placed in finally so the result set and statement reach close after success and
            // after an SQLException alike.
            close(rs, pstmt);
        }
        return (List<T>) result;
    }
}
