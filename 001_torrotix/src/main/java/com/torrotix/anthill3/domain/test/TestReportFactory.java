/*
 * Fetches stored TestReport records through the current thread's unit of work, using one shared
 * instance. Lookups by job trace, build life and workflow each send a named delegate call with one
 * Long id and cast the result to TestReport[]. A missing id returns an empty array with no query.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class TestReportFactory extends Factory {
    //////////////
    // Constants
    
    private static TestReportFactory instance = new TestReportFactory();
    
    
    //////////////////////
    // Static Accessors

    public static TestReportFactory getInstance() {
        return instance;
    }

    
    //////////////////
    // Initialization

    protected TestReportFactory() {
        super();
        
    }
    
    
    ////////////////////
    // Query Functions

    public TestReport restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        TestReport result = scope.restore(TestReport.class, id);
        return result;
    }

    /**
     * Returns reports in the order the unit of work gives them, without sorting.
     */
    public TestReport[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(TestReport.class);
        TestReport[] result = new TestReport[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     * Each overload that takes an object wraps it in a Handle and passes it to the handle form.
     */
    public TestReport[] restoreAllForJobTrace(JobTrace jobTrace) throws PersistenceException {
        return restoreAllForJobTrace(new Handle(jobTrace));
    }
    
    /**
     * The delegate is called by the name restoreAllForJobTrace with one Long parameter, the trace
     * id. A trace that was never saved has no id and gets an empty array.
     */
    public TestReport[] restoreAllForJobTrace(Handle jobTrace) throws PersistenceException {
        if (jobTrace.getId() == null) {
            return new TestReport[] {};
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate( 
                TestReport.class, 
                "restoreAllForJobTrace", 
                new Class[] { Long.class }, 
                jobTrace.getId());
        return (TestReport[]) scope.executeDelegate(delegate);
    }
    
    public TestReport[] restoreAllForBuildLife(BuildLife buildLife) throws PersistenceException {
        return restoreAllForBuildLife(new Handle(buildLife));
    }
    
    /**
     * Follows the same pattern keyed by the build life id; a build life that was never saved gives
     * an empty array.
     */
    public TestReport[] restoreAllForBuildLife(Handle buildLife) throws PersistenceException {
        if (buildLife.getId() == null) {
            return new TestReport[] {};
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate( 
                TestReport.class, 
                "restoreAllForBuildLife", 
                new Class[] { Long.class }, 
                buildLife.getId());
        return (TestReport[]) scope.executeDelegate(delegate);
    }

    /**
     * Uses Handle.valueOf rather than the constructor. The handle form below accepts a null handle
     * as well as one without an id.
     */
    public TestReport[] restoreRecentForWorkflow(Workflow workflow)
            throws PersistenceException {
        return restoreRecentForWorkflow(Handle.valueOf(workflow));
    }
    
    /**
     * A null handle or a handle with no id yields an empty array. Otherwise the
     * restoreRecentForWorkflow delegate alone decides which reports count as recent, since no
     * limit or date is passed from here.
     */
    public TestReport[] restoreRecentForWorkflow(Handle workflow)
            throws PersistenceException {
        TestReport result[];
        
        if ((workflow == null)
            || (workflow.getId() == null)) {
            result = new TestReport[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate = new GenericDelegate( 
                    TestReport.class, 
                    "restoreRecentForWorkflow",
                    new Class[] { Long.class }, 
                    workflow.getId());
            
            result = (TestReport[]) scope.executeDelegate(delegate);
        }
        
        return result;
    }
}
