/*
 * Reads build and workflow metrics from the database and turns them into arrays of small value
 * objects, such as agent usage, run times, per-day counts and bar-graph points, or into a single
 * success/total summary for one workflow. Each public method runs the same sequence: it looks up
 * SQL text by key with getStatement, prepares it on getConnection(), binds positional parameters,
 * executes the query, maps each row into a list, closes the result set and statement in finally,
 * and copies the list into a typed array. The connection and the user field come from DaoSql. Many
 * queries are limited to the last 14 days measured from the current clock. Many also bind the
 * current user's id.
 */
package com.torrotix.anthill3.metrics;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Has no fields of its own beyond the statement keys. Each query method opens and closes its own
 * statement and result set, so methods do not depend on being called in any order. Any
 * SQLException is printed and rethrown as PersistenceException, and the partial list is discarded.
 */
public class MetricsDaoSql extends DaoSql {
	
	/**
	 * Keys passed to getStatement to fetch SQL text. Later methods pass literal key strings
	 * instead of constants, so any renamed key must match the text getStatement resolves. A
	 * misspelled key fails only when that method runs.
	 */
	private static final String TOTAL_USAGE_TIME_PER_AGENT = "TOTAL_USAGE_TIME_PER_AGENT";	
	private static final String JOBS_PER_DAY_PER_AGENT = "JOBS_PER_DAY_PER_AGENT";	
	private static final String WORKFLOW_TIMES_FOR_PROJECT = "WORKFLOW_TIMES_FOR_PROJECT";
	private static final String WORKFLOW_TIMES_FOR_WORKFLOW = "WORKFLOW_TIMES_FOR_WORKFLOW";
	
	private static final String WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW = "WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW";
	private static final String BUILD_TIMES_FOR_PROJECT = "BUILD_TIMES_FOR_PROJECT";

	/**
	 * Adds nothing to DaoSql's no-argument construction.
	 */
	public MetricsDaoSql() {
		super();
	}

	/**
	 * Returns one entry per row of the usage query, unfiltered by user or date. An empty result
	 * set gives an empty array, not null.
	 */
	public AgentTotalUsage[] getAgentTotalUsage() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement(TOTAL_USAGE_TIME_PER_AGENT));
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after this read
				// to tell a real id of 0 from a missing agent.
				Long agentId = Long.valueOf(rs.getLong("AGENT_ID"));
				if (rs.wasNull()) {
					agentId = null;
				}
				String agentName = rs.getString("AGENT_NAME");
				// No wasNull check is done here, so a NULL usage total becomes 0 rather than null.
				Long agentTotalUsage = Long.valueOf(rs.getLong("TOTAL_USAGE_SECONDS"));
				resultList.add(new AgentTotalUsage(agentId, agentName, agentTotalUsage));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			// Runs whether the loop finished or threw, so the statement and result set are
			// released even when mapping a row fails.
			close(rs, pstmt);
		}

		// The typed array is sized from the list so toArray fills it in place. With zero rows this
		// yields a length-0 array.
		AgentTotalUsage[] result = new AgentTotalUsage[resultList.size()];
		resultList.toArray(result);

		return result;
	}

	/**
	 * Same flow as getAgentTotalUsage, but each row also carries a day. Rows keep the order the
	 * query returns them in.
	 */
	public JobsPerDayPerAgent[] getJobsPerDayPerAgent() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement(JOBS_PER_DAY_PER_AGENT));
			rs = pstmt.executeQuery();

			while (rs.next()) {
				Long agentId = Long.valueOf(rs.getLong("AGENT_ID"));
				if (rs.wasNull()) {
					agentId = null;
				}
				String agentName = rs.getString("AGENT_NAME");
				Long jobCount = Long.valueOf(rs.getLong("NUM_JOBS"));
				// JOB_DATE is read as a timestamp and copied into a java.util.Date by millisecond
				// value. A NULL column leaves day null instead of throwing.
				java.sql.Timestamp ts = rs.getTimestamp("JOB_DATE");
				Date day = null;
				if(ts != null) {
					day = new Date(ts.getTime());
				}
				
				resultList.add(new JobsPerDayPerAgent(jobCount, day, agentId, agentName));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		JobsPerDayPerAgent[] result = new JobsPerDayPerAgent[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Returns one run-time row per workflow run of the given project, as rows the query returns
	 * for this user. The handle and its id must be non-null, or longValue throws before the query
	 * runs.
	 */
	public WorkflowRunTime[] getWorkflowRunTimesForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement(WORKFLOW_TIMES_FOR_PROJECT));
			// Positional binding order matters here: 1 is the project id and 2 is the current
			// user's id. It must match the placeholder order in the WORKFLOW_TIMES_FOR_PROJECT
			// SQL.
			pstmt.setLong(1, projectHandle.getId().longValue());
			pstmt.setLong(2, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				String projectName = rs.getString("PROJECT_NAME");
				String workflowName = rs.getString("WORKFLOW_NAME");
				Long runTime = Long.valueOf(rs.getLong("DURATION"));
				java.sql.Timestamp ts = rs.getTimestamp("WORKFLOW_DATE");
				Date day = null;
				if(ts != null) {
					day = new Date(ts.getTime());
				}
				
				resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Same row mapping as getWorkflowRunTimesForProject, but the query also gets a start date 14
	 * days back. The binding order is project, date, user.
	 */
	public WorkflowRunTime[] getBuildTimesForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement(BUILD_TIMES_FOR_PROJECT));
			pstmt.setLong(1, projectHandle.getId().longValue());
			
			// Calendar.getInstance() holds the current time in the default zone. add(DAY_OF_MONTH,
			// -14) rolls across month and year boundaries, so day 20 gives day 6 of the same
			// month, and day 3 lands in the previous month.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			
			// The cutoff is passed as a java.sql.Date built from the calendar's milliseconds. The
			// query receives the calendar's instant exactly 14 days before now.
			pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(3, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				String projectName = rs.getString("PROJECT_NAME");
				String workflowName = rs.getString("WORKFLOW_NAME");
				Long runTime = Long.valueOf(rs.getLong("DURATION"));
				java.sql.Timestamp ts = rs.getTimestamp("WORKFLOW_DATE");
				Date day = null;
				if(ts != null) {
					day = new Date(ts.getTime());
				}
				
				resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Mirrors getWorkflowRunTimesForProject, keyed by a workflow id instead of a project id. It
	 * binds workflow first and the user second.
	 */
	public WorkflowRunTime[] getWorkflowRunTimesForWorkflow(Handle workflowHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement(WORKFLOW_TIMES_FOR_WORKFLOW));
			pstmt.setLong(1, workflowHandle.getId().longValue());
			pstmt.setLong(2, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				String projectName = rs.getString("PROJECT_NAME");
				String workflowName = rs.getString("WORKFLOW_NAME");
				Long runTime = Long.valueOf(rs.getLong("DURATION"));
				java.sql.Timestamp ts = rs.getTimestamp("WORKFLOW_DATE");
				Date day = null;
				if(ts != null) {
					day = new Date(ts.getTime());
				}
				
				resultList.add(new WorkflowRunTime(projectName, workflowName, runTime, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		WorkflowRunTime[] result = new WorkflowRunTime[resultList.size()];
		resultList.toArray(result);

		return result;
	}	
	
	/**
	 * Folds per-status rows for one workflow into one summary. The method never returns null: with
	 * no rows it returns a summary of four zeros.
	 */
	public WorkflowResultSummary getWorkflowResultSummaryForWorkflow(Handle workflowHandle) throws PersistenceException {
		WorkflowResultSummary result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Running sums across all rows. Success values are a subset of the totals.
		long successDuration = 0;
		long totalDuration = 0;
		long successCount = 0;
		long totalCount = 0;
		
		try {
			pstmt = getConnection().prepareStatement(getStatement(WORKFLOW_RESULT_SUMMARY_FOR_WORKFLOW));
			pstmt.setLong(1, workflowHandle.getId().longValue());
			pstmt.setLong(2, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				long duration = rs.getLong("DURATION");
				long count = rs.getLong("STATUS_COUNT");
				String status = rs.getString("STATUS");
				
				// COMPLETE and COMPLETE_WARN count as successes and also add to the totals. ERROR,
				// FAILED and ABORTED add only to the totals. Any other status, including a NULL
				// one, is skipped because equals(null) is false.
				if(WorkflowStatusEnum.COMPLETE.getName().equals(status) || 
					WorkflowStatusEnum.COMPLETE_WARN.getName().equals(status)) {
					successDuration += duration;
					successCount += count;
					totalDuration += duration;
					totalCount += count;
				}
				else if(WorkflowStatusEnum.ERROR.getName().equals(status) ||
				WorkflowStatusEnum.FAILED.getName().equals(status) ||
				WorkflowStatusEnum.ABORTED.getName().equals(status)) {
					totalDuration += duration;
					totalCount += count;
				}
			}
			
			// Durations are multiplied by 1000, counts are not. For example, rows COMPLETE
			// (duration 100, count 2), FAILED (30, 1) and another status (5, 1) give a summary of
			// 100000, 130000, 2 and 3.
			result = new WorkflowResultSummary(successDuration*1000, totalDuration*1000, successCount, totalCount);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring workflow result summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		return result;
	}
	
	/**
	 * Builds one bar per day over the last 14 days for this user. Each bar holds the test pass
	 * percentage, with no label.
	 */
	public BarGraphData[] getTestPassage() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("TEST_PASSAGE"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, user.getId().longValue());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date day = rs.getDate("DAY");
				long numTests = rs.getLong("NUM_TESTS");
				long numSucc = rs.getLong("NUM_SUCCESSES");
				// A day with zero tests is dropped from the result, because the long division
				// below would throw ArithmeticException.
				if(numTests == 0) {
					continue;
				}
				// Integer division truncates, so 7 passes out of 9 tests gives 700/9 = 77.
				// Multiplying before dividing keeps the percentage from collapsing to 0 for any
				// pass rate below 100.
				long percentPass = (numSucc*100)/numTests;
				resultList.add(new BarGraphData(percentPass, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Like getTestPassage, but for one project. Each bar carries the NAME column as its label, so
	 * one day can yield several bars. The binding order is date, project, user.
	 */
	public BarGraphData[] getTestPassageForProject(Handle project) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("TEST_PASSAGE_FOR_PROJECT"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, project.getId().longValue());
			pstmt.setLong(3, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date day = rs.getDate("DAY");
				String name = rs.getString("NAME");
				long numTests = rs.getLong("NUM_TESTS");
				// Zero-test rows are skipped before NUM_SUCCESSES is read, for the same division
				// reason as getTestPassage.
				if(numTests == 0) {
					continue;
				}
				long numSucc = rs.getLong("NUM_SUCCESSES");
				long percentPass = (numSucc*100)/numTests;
				resultList.add(new BarGraphData(name, percentPass, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Same as getTestPassageForProject, with a workflow id in place of the project id.
	 */
	public BarGraphData[] getTestPassageForWorkflow(Handle workflow) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("TEST_PASSAGE_FOR_WORKFLOW"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, workflow.getId().longValue());
			pstmt.setLong(3, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date day = rs.getDate("DAY");
				String name = rs.getString("NAME");
				long numTests = rs.getLong("NUM_TESTS");
				if(numTests == 0) {
					continue;
				}
				long numSucc = rs.getLong("NUM_SUCCESSES");
				long percentPass = (numSucc*100)/numTests;
				resultList.add(new BarGraphData(name, percentPass, day));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Counts changes per day since the 14-day cutoff across everything. No user or project is
	 * bound, so only the date parameter is set.
	 */
	public ChangesPerDay[] getChangesPerDay() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("CHANGES_PER_DAY"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("CHANGE_DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_CHANGES"));
				// A null name marks this count as the overall total rather than one workflow's
				// share.
				resultList.add(new ChangesPerDay(null, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		ChangesPerDay[] result = new ChangesPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Per-workflow change counts for one project. Here the project id is parameter 1 and the date
	 * is parameter 2, the reverse of the test-passage queries. No user id is bound.
	 */
	public ChangesPerDay[] getChangesPerDayForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("CHANGES_PER_DAY_FOR_PROJECT"));
			pstmt.setLong(1, projectHandle.getId().longValue());
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("CHANGE_DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_CHANGES"));
				String workflowName = rs.getString("WORKFLOW_NAME");
				resultList.add(new ChangesPerDay(workflowName, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		ChangesPerDay[] result = new ChangesPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Same binding order as getChangesPerDayForProject, project-level id first then date, but
	 * keyed by a workflow id.
	 */
	public ChangesPerDay[] getChangesPerDayForWorkflow(Handle workflowHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("CHANGES_PER_DAY_FOR_WORKFLOW"));
			pstmt.setLong(1, workflowHandle.getId().longValue());
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("CHANGE_DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_CHANGES"));
				resultList.add(new ChangesPerDay(rs.getString("WORKFLOW_NAME"), numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		ChangesPerDay[] result = new ChangesPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Commits per day since the cutoff, overall. Like getChangesPerDay, it binds only the date and
	 * leaves the name null.
	 */
	public CommitsPerDay[] getCommitsPerDay() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("COMMITS_PER_DAY"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_COMMITS"));
				resultList.add(new CommitsPerDay(null, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		CommitsPerDay[] result = new CommitsPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Per-workflow commit counts for one project. Unlike the change queries, the date is parameter
	 * 1 and the project id is parameter 2.
	 */
	public CommitsPerDay[] getCommitsPerDayForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("COMMITS_PER_DAY_FOR_PROJECT"));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			// The Long id is auto-unboxed into setLong, which has the same effect as calling
			// longValue(). A null id throws NullPointerException.
			pstmt.setLong(2, projectHandle.getId());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_COMMITS"));
				String workflowName = rs.getString("WORKFLOW_NAME");
				resultList.add(new CommitsPerDay(workflowName, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		CommitsPerDay[] result = new CommitsPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Same as getCommitsPerDayForProject with a workflow id. It binds date first, then the id.
	 */
	public CommitsPerDay[] getCommitsPerDayForWorkflow(Handle workflowHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("COMMITS_PER_DAY_FOR_WORKFLOW"));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, workflowHandle.getId().longValue());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_COMMITS"));
				resultList.add(new CommitsPerDay(rs.getString("WORKFLOW_NAME"), numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		CommitsPerDay[] result = new CommitsPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Average build duration per day over the last 14 days for this user. There is one bar per row
	 * returned.
	 */
	public BarGraphData[] getAvgBuildTimesPerDay() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("AVG_BUILD_TIME_PER_DAY"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));

			pstmt.setLong(2, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long value = Long.valueOf(rs.getLong("AVG_DURATION"));
				// Every bar gets the fixed label "all", because these rows carry no name column.
				resultList.add(new BarGraphData("all", value, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	
	/**
	 * Average build duration per day for one project. Access is checked in Java through Authority
	 * rather than by binding the user id into the query. Only the date and project id are bound.
	 */
	public BarGraphData[] getAvgBuildTimesPerDayForProject(Handle project) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			
			// The permission check runs before the statement is prepared, so if it throws, no
			// query is issued. Only SQLException is caught below, so its exception reaches the
			// caller unwrapped.
			Authority.getInstance().assertPermission(project, "read");
			
			pstmt = getConnection().prepareStatement(getStatement("AVG_BUILD_TIME_PER_DAY_FOR_PROJECT"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			// The cutoff is parameter 1 and the project id is parameter 2, and there is no third
			// user parameter.
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, project.getId().longValue());
			
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long value = Long.valueOf(rs.getLong("AVG_DURATION"));
				resultList.add(new BarGraphData("all", value, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Workflow form of the average build time query. It binds date, workflow id and then the user
	 * id, and labels each bar "all".
	 */
	public BarGraphData[] getAvgBuildTimesPerDayForWorkflow(Handle workflow) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("AVG_BUILD_TIME_PER_DAY_FOR_WORKFLOW"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, workflow.getId().longValue());
			pstmt.setLong(3, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long value = Long.valueOf(rs.getLong("AVG_DURATION"));
				resultList.add(new BarGraphData("all", value, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Build counts per day and status for this user. The STATUS_NAME label means one day can
	 * produce one bar per status.
	 */
	public BarGraphData[] getBuildPerDay() throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("BUILDS_PER_DAY"));
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));

			pstmt.setLong(2, user.getId().longValue());
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_BUILDS"));
				String statusName = rs.getString("STATUS_NAME");
				resultList.add(new BarGraphData(statusName, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Project form of getBuildPerDay. It binds date, project and user in that order.
	 */
	public BarGraphData[] getBuildPerDayForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("BUILDS_PER_DAY_FOR_PROJECT"));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, projectHandle.getId().longValue());
			pstmt.setLong(3, user.getId().longValue());

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_BUILDS"));
				String statusName = rs.getString("STATUS_NAME");
				resultList.add(new BarGraphData(statusName, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Workflow form of getBuildPerDay, with the same date, id and user order.
	 */
	public BarGraphData[] getBuildPerDayForWorkflow(Handle workflowHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("BUILDS_PER_DAY_FOR_WORKFLOW"));
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(1, new java.sql.Date(cal.getTimeInMillis()));
			pstmt.setLong(2, workflowHandle.getId().longValue());
			pstmt.setLong(3, user.getId().longValue());
			
			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("DAY");
				Long numChanges = Long.valueOf(rs.getLong("NUM_BUILDS"));
				String statusName = rs.getString("STATUS_NAME");
				resultList.add(new BarGraphData(statusName, numChanges, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		BarGraphData[] result = new BarGraphData[resultList.size()];
		resultList.toArray(result);

		return result;
	}
	
	/**
	 * Per-workflow issue counts per build day for one project since the 14-day cutoff. The project
	 * id is parameter 1 and the date is parameter 2, and no user id is bound. The day comes from
	 * the BUILD_DAY column.
	 */
	public IssuesPerDay[] getIssuesPerDayForProject(Handle projectHandle) throws PersistenceException {
		List resultList = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getConnection().prepareStatement(getStatement("ISSUES_PER_DAY_FOR_PROJECT"));
			pstmt.setLong(1, projectHandle.getId());
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -14);
			pstmt.setDate(2, new java.sql.Date(cal.getTimeInMillis()));

			rs = pstmt.executeQuery();

			while (rs.next()) {
				java.sql.Date changeDate = rs.getDate("BUILD_DAY");
				Long numIssues = Long.valueOf(rs.getLong("NUM_ISSUES"));
				String workflowName = rs.getString("WORKFLOW_NAME");
				resultList.add(new IssuesPerDay(workflowName, numIssues, changeDate));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new PersistenceException("Error restoring status summary from database", e);
		} finally {
			close(rs, pstmt);
		}

		IssuesPerDay[] result = new IssuesPerDay[resultList.size()];
		resultList.toArray(result);

		return result;
	}
}
