package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Singleton finder for TestSuite; every lookup goes through the current UnitOfWork.
 */
public class TestSuiteFactory 
        extends Factory {
    private static TestSuiteFactory instance = new TestSuiteFactory();

    /**
     * Gets an instance
     */
    public static TestSuiteFactory getInstance() {
        return instance;
    }
    
    /**
     * Protected constructor to ensure singleton
     */
    protected TestSuiteFactory() {
    }

    /**
     * Restores a persisted test suite
     * @param id of the test suite
     * @return the test suite that was restored
     */
    public TestSuite restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        TestSuite result = scope.restore(TestSuite.class, id);
        
        return result;
    }

    /**
     * Restore all persisted test suites
     * @return all persisted test suites
     */
    public TestSuite[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(TestSuite.class);

        // restoreAll returns Persistent[], and casting that array is only valid if its runtime
        // type is TestSuite[], so the elements are copied instead. arraycopy throws
        // ArrayStoreException if any element is not a TestSuite.
        TestSuite[] result = new TestSuite[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    /**
     * Finder that returns all test suites for a specific test report
     * @param testReport the test report
     * @return array of TestSuite
     */
    public TestSuite[] restoreAllForTestReport(TestReport testReport) 
            throws PersistenceException {
        return restoreAllForTestReport(new Handle(testReport));
    }

    /**
     * Finder that returns all test suites for a specific test report
     * @param testReport the test report
     * @return array of TestSuite
     */
    public TestSuite[] restoreAllForTestReport(Handle testReport) 
            throws PersistenceException {
        
        // If there is no test report, then there are no test suites
        if (testReport.getId() == null) {
            // No query is run for a handle without an id; callers get an empty array, never null.
            return new TestSuite[0];
        }
        
        // Call the delegate to find all test suites for the test report
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Runs the TestSuite finder named restoreAllForTestReport with the report id as its single
        // Long argument.
        GenericDelegate delegate = 
            new GenericDelegate(
                    TestSuite.class,
                    "restoreAllForTestReport",
                    new Class[] {Long.class},
                    testReport.getId());

        Object obj = scope.executeDelegate(delegate);
        // The cast assumes the delegate returns a TestSuite[].
        return (TestSuite[]) obj;
    }
}
