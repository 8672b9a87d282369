/*
 * Stores and loads test suite rows using SQL that the DaoSql base looks up by key, along with the
 * connection and the close helpers. insert binds six values in the same column order that restore
 * reads back. restore maps one row per call and writes fields through metadata, so
 * restoreAllForTestReport calls it repeatedly until it returns null. delete removes the suite's
 * test cases before the suite row, and update always throws.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class TestSuiteDaoSql extends DaoSql {

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        // The cast is outside the try block, so a target that is not a TestSuite raises an
        // unwrapped ClassCastException.
        TestSuite testSuite = (TestSuite) target;
        long id = target.getId().longValue();
        PreparedStatement stmt = null;
        int col = 0;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            // col is incremented before each bind, so parameters run 1 to 6: id, report id, name,
            // tests, successes, failures. This order must match the INSERT text and the column
            // order read in restore.
            col++; stmt.setLong(col, id);
            // The suite must already reference a test report with an id; otherwise the
            // NullPointerException is wrapped as a PersistenceException.
            col++; stmt.setLong(col, testSuite.getTestReport().getId().longValue());
            col++; stmt.setString(col, testSuite.getName());
            col++; stmt.setInt(col, testSuite.getNumberOfTests());
            col++; stmt.setInt(col, testSuite.getNumberOfSuccesses());
            col++; stmt.setInt(col, testSuite.getNumberOfFailures());
            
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
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        // Always throws, whatever the target.
        throw new PersistenceException("TestSuite can not be updated");
    }
    
    /**
     * These are keys passed to getStatement to find SQL text, not SQL themselves.
     */
    static final String RESTORE_ALL_FOR_TEST_REPORT =
        "RESTORE_ALL_FOR_TEST_REPORT";
        
    protected static final String DELETE_TEST_CASES_FOR_SUITE = 
        "DELETE_TEST_CASES_FOR_SUITE";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(Persistent)
     */
    public void delete (Persistent target) throws PersistenceException {
        if (target == null) {
            throw new IllegalArgumentException(
                    "The parameter target must be non-null.");
        }
        
        if (target.getId() == null) {
            throw new IllegalArgumentException(
                    "The parameter target must have a non-null id value.");
        }

        long id = target.getId().longValue();
        PreparedStatement stmt = null;
        int deleteCount = 0;
        
        try {
            // delete the test cases for the test suite
            stmt = getConnection().prepareStatement(getStatement(DELETE_TEST_CASES_FOR_SUITE));
            stmt.setLong(1, id);
            // The row count is ignored, so a suite with no test cases still goes on to the suite
            // delete.
            stmt.executeUpdate();
            // The first statement must be closed here because stmt is reassigned and the finally
            // block closes only the last one.
            close(stmt);
            
            // delete the test suite
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            // Zero means no suite row matched the id. The exception thrown here is caught below
            // and wrapped again with its message prepended.
            if (deleteCount == 0) {
                throw new PersistenceException(
                    "Could not delete record.  Please check your permissions.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException(
                "Error deleting object in database: " +e.getMessage(), e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(ResultSet)
     */
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Persistent result = null;
        try {
            // Each call advances the cursor by one row and returns null once rows run out, which
            // is what ends the caller's loop.
            if (rs.next()) {
                int col = 0;
                // Columns mirror insert's order. Because getLong and getInt return 0 for SQL NULL,
                // a null count is restored as zero.
                col++; Long id = new Long(rs.getLong(col));
                col++; long testReportId = rs.getLong(col);
                col++; String name = rs.getString(col);
                col++; Integer numberOfTests = new Integer(rs.getInt(col));
                col++; Integer numberOfSuccesses = new Integer(rs.getInt(col));
                col++; Integer numberOfFailures = new Integer(rs.getInt(col));
                
                // The report is referenced by class and id through a handle rather than loaded
                // here.
                Handle testReportHandle = new Handle(TestReport.class, testReportId);
                
                // The false argument marks the object as not new, since it came from storage.
                result = new TestSuite(false); // the object is not new 
                                                // from a persistence perspective.
                result.setId(id);
                
                // Values are injected into fields by their names, so these strings must match
                // TestSuite's declared field names.
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("testReportHandle");
                fmd.injectValue(result, testReportHandle);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("numberOfTests");
                fmd.injectValue(result, numberOfTests);

                fmd = md.getFieldMetaData("numberOfSuccesses");
                fmd.injectValue(result, numberOfSuccesses);
                
                fmd = md.getFieldMetaData("numberOfFailures");
                fmd.injectValue(result, numberOfFailures);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }
    
    public TestSuite[] restoreAllForTestReport(Long testReportId) 
            throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_TEST_REPORT));
            // A null testReportId fails on unboxing here, and the failure is wrapped as a
            // PersistenceException.
            stmt.setLong(1, testReportId.longValue());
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
            // Both the result set and the statement are closed whether or not restoring succeeded.
            close(rs, stmt);
        }
        
        // When no rows match, the result is an empty array rather than null.
        TestSuite[] result = new TestSuite[resultList.size()];
        resultList.toArray(result);
        return result;
    }
}
