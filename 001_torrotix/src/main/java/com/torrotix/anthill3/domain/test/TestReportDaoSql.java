/*
 * Persists and reads test report summaries linked to a job trace: name, test type, and the counts
 * of suites, tests, successes and failures. insert binds eight values in a fixed order. restore
 * reads one row per call in the same order, builds a TestReport, injects the values through field
 * metadata, and returns null when the rows run out. The three query methods each bind their
 * parameters, loop on restore until that null, and return what they collected as an array. Updates
 * are refused, and delete removes the report row by id, failing when no row is affected.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The TestReportDaoSql class provides the basic SQL functionality for restoring or persisting
 * TestReport objects.
 */
public class TestReportDaoSql 
    extends DaoSql {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    protected static final String RESTORE_ALL_FOR_JOB_TRACE = "RESTORE_ALL_FOR_JOB_TRACE";
    /**
     * Keys passed to getStatement; each query must select the same columns, in the same order,
     * that restore reads.
     */
    protected static final String RESTORE_ALL_FOR_BUILD_LIFE = "RESTORE_ALL_FOR_BUILD_LIFE";
    protected static final String RESTORE_RECENT_FOR_WORKFLOW = "RESTORE_RECENT_FOR_WORKFLOW";
    protected static final String DELETE_TEST_CASES_FOR_REPORT = "DELETE_TEST_CASES_FOR_REPORT";
    protected static final String DELETE_TEST_SUITES_FOR_REPORT = "DELETE_TEST_SUITES_FOR_REPORT";
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * @see DaoSql#insert(Persistent)
     */
    public void insert(Persistent target) 
            throws PersistenceException {

        TestReport testReport = (TestReport) target;

        long id = target.getId();

        PreparedStatement stmt = null;
        // Raised before each bind: 1 id, 2 job trace id, 3 name, 4 test type, 5 suites, 6 tests, 7
        // successes, 8 failures, and the INSERT placeholders must follow that order.
        int col = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            // The job trace must be set on the report before insert, since its id is read here;
            // any exception in this block is rethrown as PersistenceException.
            stmt.setLong(col, testReport.getJobTrace().getId());
            col++;
            stmt.setString(col, testReport.getName());
            col++;
            stmt.setString(col, testReport.getTestType());
            col++;
            stmt.setInt(col, testReport.getNumberOfSuites());
            col++;
            stmt.setInt(col, testReport.getNumberOfTests());
            col++;
            stmt.setInt(col, testReport.getNumberOfSuccesses());
            col++;
            stmt.setInt(col, testReport.getNumberOfFailures());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see DaoSql#update(Persistent)
     */
    public void update(Persistent target) 
            throws PersistenceException {
        // Updates always throw, so a stored report keeps the values it was first written with.
        throw new PersistenceException("TestReport can not be updated");
    }

    /**
     * @see DaoSql#delete(Persistent)
     */
    public void delete(Persistent target) 
        throws PersistenceException {
        // These argument checks throw IllegalArgumentException, not PersistenceException, and run
        // before any database access.
        if (target == null) {
            throw new IllegalArgumentException("The parameter target must be non-null.");
        }

        if (target.getId() == null) {
            throw new IllegalArgumentException("The parameter target must have a non-null id value.");
        }

        long id = target.getId().longValue();

        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            // delete this test report
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            // executeUpdate returns the number of affected rows, so zero means no row with this id
            // was removed.
            deleteCount = stmt.executeUpdate();
            if (deleteCount == 0) {
                // This exception is caught just below and wrapped again, so callers see its text
                // after the prefix "Error deleting object in database: ".
                throw new PersistenceException("Could not delete record.  Please check your permissions.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting object in database: " + e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see DaoSql#restore(ResultSet)
     */
    public Persistent restore(ResultSet rs) 
            throws PersistenceException {
        Persistent result = null;

        try {
            // Reads at most one row per call; the null returned when none is left is what ends the
            // callers' loops.
            if (rs.next()) {
                int col = 0;
                col++;
                Long id = Long.valueOf(rs.getLong(col));
                col++;
                long jobTraceId = rs.getLong(col);
                col++;
                String name = rs.getString(col);
                col++;
                String testType = rs.getString(col);
                col++;
                // The counts come from getInt, so NULL counts come back as 0.
                Integer numberOfSuites = Integer.valueOf(rs.getInt(col));
                col++;
                Integer numberOfTests = Integer.valueOf(rs.getInt(col));
                col++;
                Integer numberOfSuccesses = Integer.valueOf(rs.getInt(col));
                col++;
                Integer numberOfFailures = Integer.valueOf(rs.getInt(col));

                // Only a Handle carrying the job trace id is stored; the job trace itself is not
                // fetched.
                Handle jobTraceHandle = new Handle(JobTrace.class, jobTraceId);

                result = new TestReport(false);

                result.setId(id);

                // Use meta-data to directly set the "protected" values in the object...
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;
                // Names are matched against TestReport's declared fields, so they must change
                // together with those fields.
                fmd = md.getFieldMetaData("jobTraceHandle");
                fmd.injectValue(result, jobTraceHandle);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("testType");
                fmd.injectValue(result, testType);
                fmd = md.getFieldMetaData("numberOfSuites");
                fmd.injectValue(result, numberOfSuites);
                fmd = md.getFieldMetaData("numberOfTests");
                fmd.injectValue(result, numberOfTests);
                fmd = md.getFieldMetaData("numberOfSuccesses");
                fmd.injectValue(result, numberOfSuccesses);
                fmd = md.getFieldMetaData("numberOfFailures");
                fmd.injectValue(result, numberOfFailures);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
    

    /**
     * @return an array of all test reports associated with a given job trace.  Returns
     *         an array of length zero if none are found. 
     */
    public TestReport[] restoreAllForJobTrace(Long jobTraceId) 
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_JOB_TRACE));
            // A null jobTraceId fails on unboxing inside the try and reaches the caller as
            // PersistenceException.
            stmt.setLong(1, jobTraceId.longValue());
            rs = stmt.executeQuery();
            Persistent target;
            // The loop ends on restore's null, so a job trace with no reports yields a zero-length
            // array.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Closes the result set and the statement on success and on failure alike.
            close(rs, stmt);
        }

        TestReport[] result = new TestReport[resultList.size()];
        resultList.toArray(result);

        return result;
    }


    /**
     * @return an array of all test reports associated with a given build life.  Returns
     *         an array of length zero if none are found. 
     */
    public TestReport[] restoreAllForBuildLife(Long buildLifeId) 
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_BUILD_LIFE));
            // The only parameter is the build life id; rows are collected the same way as for a
            // job trace.
            stmt.setLong(1, buildLifeId.longValue());
            rs = stmt.executeQuery();
            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        TestReport[] result = new TestReport[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    

    /**
     * @return an array of recent test reports associated with a given workflow, using a cutoff
     *         date 14 days back.  Returns an array of length zero if none are found. 
     */
    public TestReport[] restoreRecentForWorkflow(Long workflowId) 
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_RECENT_FOR_WORKFLOW));
            // Parameter 1 is the workflow id and parameter 2 the cutoff, so the query text must
            // use its placeholders in that order.
            stmt.setLong(1, workflowId.longValue());
            
            // The cutoff is the current time in the default time zone minus 14 calendar days; a
            // call at 09:30 gives 09:30 fourteen days earlier, bound as a java.sql.Date.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -14); // 14 day
            stmt.setDate(2, new Date(cal.getTimeInMillis()));
            
            
            rs = stmt.executeQuery();
            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // Sized to the collected count, so toArray fills this array in place rather than
        // allocating another.
        TestReport[] result = new TestReport[resultList.size()];
        resultList.toArray(result);

        return result;
    }


    
    
    
} // TestReportDaoSql
