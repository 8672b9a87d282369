/*
 * Stores and reads test case results with hand-written JDBC column positions. insert binds seven
 * values in a fixed order into the INSERT statement. restore reads one row per call in that same
 * order, injects the values into a new TestCase through field metadata, and returns null once the
 * rows run out. restoreAllForTestSuite runs the suite query and calls restore in a loop until that
 * null, so the query's select list must match the order restore reads. Updates are always refused.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The TestCaseDaoSql class provides the basic SQL functionality for restoring or persisting
 * TestCase objects.
 */
public class TestCaseDaoSql 
    extends DaoSql {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    static final String RESTORE_ALL_FOR_TEST_SUITE = "RESTORE_ALL_FOR_TEST_SUITE";
    
    /**
     * Length limit passed to StringUtil.trimToLength for the message value bound on insert.
     */
    private static final int MAX_MESSAGE_LENGTH = 4000;

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * @see DaoSql#insert(Persistent)
     */
    public void insert(Persistent target) 
            throws PersistenceException {

        TestCase testCase = (TestCase) target;

        long id = target.getId();

        PreparedStatement stmt = null;
        // The counter is raised before each bind, so parameters run 1 to 7: id, suite id, name,
        // class name, result, time, message, and the INSERT placeholders must follow that order.
        int col = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++;
            stmt.setLong(col, id);
            col++;
            // The suite id is read from the test case, so the suite must be set first; if
            // getTestSuite returned null, the exception would be caught below and rethrown as
            // PersistenceException.
            stmt.setLong(col, testCase.getTestSuite().getId());
            col++;
            stmt.setString(col, testCase.getName());
            col++;
            stmt.setString(col, testCase.getClassName());
            col++;
            stmt.setString(col, testCase.getResult());
            col++;
            stmt.setInt(col, testCase.getTime());
            col++;
            stmt.setString(col, trimMessage(testCase.getMessage()));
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
        // Every update throws, so a stored test case keeps the values it was first written with.
        throw new PersistenceException("TestCase can not be updated");
    }

    /**
     * @see DaoSql#restore(ResultSet)
     */
    public Persistent restore(ResultSet rs) 
            throws PersistenceException {
        Persistent result = null;

        try {
            // Advances the cursor by exactly one row per call; callers loop until this method
            // returns null.
            if (rs.next()) {
                int col = 0;
                col++;
                Long id = Long.valueOf(rs.getLong(col));
                col++;
                long testSuiteId = rs.getLong(col);
                col++;
                String name = rs.getString(col);
                col++;
                String className = rs.getString(col);
                col++;
                String status = rs.getString(col);
                col++;
                // getInt gives 0 for a NULL time, so a missing time comes back as 0, not null.
                Integer time = Integer.valueOf(rs.getInt(col));
                col++;
                String message = rs.getString(col);

                // Only a Handle built from the suite id is kept; the suite itself is not loaded
                // here.
                Handle testSuiteHandle = new Handle(TestSuite.class, testSuiteId);

                result = new TestCase(false);

                result.setId(id);

                // Use meta-data to directly set the "protected" values in the object...
                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;
                // Fields are looked up by string name, so renaming a TestCase field means changing
                // the matching name here too.
                fmd = md.getFieldMetaData("testSuiteHandle");
                fmd.injectValue(result, testSuiteHandle);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = md.getFieldMetaData("className");
                fmd.injectValue(result, className);
                fmd = md.getFieldMetaData("result");
                fmd.injectValue(result, status);
                fmd = md.getFieldMetaData("time");
                fmd.injectValue(result, time);
                fmd = md.getFieldMetaData("message");
                fmd.injectValue(result, message);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
    
    /**
     * @return the test cases for the specified test suite.  Returns empty array if none exists.
     */
    public TestCase[] restoreAllForTestSuite(Long testSuiteId) 
        throws PersistenceException {
        ArrayList resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_TEST_SUITE));
            stmt.setLong(1, testSuiteId.longValue());
            rs = stmt.executeQuery();
            Persistent target;
            // restore moves the cursor itself and returns null at the end, which stops the loop;
            // no matching rows gives an empty array.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            // Closes both the result set and the statement whether restoring succeeded or not.
            close(rs, stmt);
        }

        TestCase[] result = new TestCase[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    private String trimMessage(String msg) {
        // Applies the length limit above to the message before it is bound on insert.
        return StringUtil.trimToLength(msg,MAX_MESSAGE_LENGTH);
    }
    
} // TestCaseDaoSql
