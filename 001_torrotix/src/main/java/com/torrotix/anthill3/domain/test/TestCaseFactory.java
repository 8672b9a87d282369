/*
 * Fetches stored TestCase records through the current thread's unit of work, using one shared
 * instance. Per-suite lookups are sent as a named delegate call keyed by the suite id.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class TestCaseFactory extends Factory {
    //////////////
    // Constants
    
    private static TestCaseFactory instance = new TestCaseFactory();
    
    
    //////////////////////
    // Static Accessors

    public static TestCaseFactory getInstance() {
        return instance;
    }

    
    //////////////////
    // Initialization

    protected TestCaseFactory() {
        super();
        
    }
    
    
    ////////////////////
    // Query Functions

    public TestCase restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        TestCase result = scope.restore(TestCase.class, id);
        return result;
    }

    /**
     * Results come back in the order the unit of work returns them. Unlike the report template
     * factory, no sort is applied.
     */
    public TestCase[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(TestCase.class);
        TestCase[] result = new TestCase[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * Wraps the suite in a Handle so both overloads share the same id check and query.
     */
    public TestCase[] restoreAllForTestSuite(TestSuite testSuite) throws PersistenceException {
        return restoreAllForTestSuite(new Handle(testSuite));
    }
    
    /**
     * A handle with no id, such as one for a suite that was never saved, yields an empty array
     * without a query. Otherwise a delegate named restoreAllForTestSuite is run with one Long
     * argument, the suite id, and its result is cast to TestCase[].
     */
    public TestCase[] restoreAllForTestSuite(Handle testSuite) throws PersistenceException {
        if (testSuite.getId() == null) {
            return new TestCase[] {};
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate( 
                TestCase.class, 
                "restoreAllForTestSuite", 
                new Class[] { Long.class }, 
                testSuite.getId());
        return (TestCase[]) scope.executeDelegate(delegate);
    }
}
