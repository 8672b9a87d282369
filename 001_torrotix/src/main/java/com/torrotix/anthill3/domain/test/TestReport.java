/*
 * Stores the summary of one test run for a JobTrace: its name, its test type and its counts of
 * suites, tests, successes and failures. The suites are loaded lazily from TestSuiteFactory into a
 * transient list on first request and kept for the life of the object. Time is computed from the
 * loaded suites, while the counts are stored values that the caller sets.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.commons.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestReport extends AbstractPersistent {
    private static final long serialVersionUID = 8103001394403275663L;
    
    ///////////////
    // Variables
    
    private JobTrace jobTrace;
    /**
     * Kept alongside jobTrace so the parent can be stored by id and resolved again later.
     */
    private Handle jobTraceHandle;
    
    private String name;
    private String testType;

    private int numberOfSuites;
    private int numberOfTests;
    private int numberOfSuccesses;
    private int numberOfFailures;
    
    /**
     * Transient, so it is not serialized and is rebuilt from the store on the first access after
     * deserialization. Once filled it is not reloaded, so suites saved later are not seen by this
     * instance.
     */
    private transient List testSuiteList = null;
    
    
    //////////////////
    // Initialization


    public TestReport() {
        super();
    }
    
    TestReport(boolean isNew) {
        super(isNew);
    }
    
    
    ///////////////////////
    // Property Accessors

    public JobTrace getJobTrace() {
        if (jobTrace == null) {
            jobTrace = (JobTrace) jobTraceHandle.dereference();
        }
        return jobTrace;
    }

    public void setJobTrace(JobTrace jobTrace) {
        // access
        setDirty();
        // modify
        this.jobTrace = jobTrace;
        jobTraceHandle = new Handle(jobTrace);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        setDirty();
        this.testType = testType;
    }

    public int getNumberOfSuites() {
        return numberOfSuites;
    }

    public void setNumberOfSuites(int numberOfSuites) {
        setDirty();
        this.numberOfSuites = numberOfSuites;
    }

    public int getNumberOfTests() {
        return numberOfTests;
    }

    public void setNumberOfTests(int numberOfTests) {
        setDirty();
        this.numberOfTests = numberOfTests;
    }

    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }

    public void setNumberOfSuccesses(int numberOfSuccesses) {
        setDirty();
        this.numberOfSuccesses = numberOfSuccesses;
    }

    public int getNumberOfFailures() {
        return numberOfFailures;
    }

    public void setNumberOfFailures(int numberOfFailures) {
        setDirty();
        this.numberOfFailures = numberOfFailures;
    }

    /**
     * On a PersistenceException the list is reset to null before the error is rethrown as a
     * runtime exception. A later call then retries instead of returning a partly filled cache.
     */
    private void initTestSuiteCache() {
        if (testSuiteList == null) {
            testSuiteList = new ArrayList();
            try {
                CollectionUtil.addAll(testSuiteList,
                    TestSuiteFactory.getInstance().restoreAllForTestReport(this));
            }
            catch (PersistenceException e) {
                testSuiteList = null;
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    /**
     * Returns a new array on each call, so callers may sort or change it without touching the
     * cache.
     */
    public TestSuite [] getTestSuites() {
        initTestSuiteCache();
        return (TestSuite[]) testSuiteList.toArray(new TestSuite[testSuiteList.size()]);
    }
    
    /**
     * Sorts the copy returned by getTestSuites, using TestSuiteComparator.
     */
    public TestSuite [] getSortedTestSuites() {
        TestSuite [] suites = getTestSuites();
        Arrays.sort(suites, new TestSuiteComparator());
        return suites;
    }
    
    public void delete() {
        super.delete();
    }
    
    /**
     * Returns a fraction from 0 to 1, not a percent: 45 successes out of 50 tests gives 0.9. With
     * zero tests it returns 0 instead of dividing by zero.
     */
    public double getSuccessPercentage() {
        return (numberOfTests > 0 ? ((double) numberOfSuccesses) / ((double) numberOfTests) : 0);
    }
    
    /**
     * Sums each suite's time, and each suite sums its own test cases, so the first call loads
     * every suite and test case of the report.
     */
    public long getTime() {
        long time = 0;
        TestSuite [] testSuites = getTestSuites();
        for (int i = 0; i < testSuites.length; i++) {
            time += testSuites[i].getTime();
        }
        
        return time;
    }
}
