/*
 * Stores one suite of a TestReport: its name and its counts of tests, successes and failures, with
 * the parent kept both as an object and as a Handle. Its test cases are loaded lazily from
 * TestCaseFactory into a transient list on first request and stay cached. Time, duration and
 * sorting are computed from that list, in the same way TestReport handles its suites.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.commons.util.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestSuite extends AbstractPersistent {
    private static final long serialVersionUID = 220475410975796978L;
    
    ///////////////
    // Variables

    private TestReport testReport;
    private Handle testReportHandle;
    
    private String name;
    
    private int numberOfTests;
    private int numberOfSuccesses;
    private int numberOfFailures;
    
    /**
     * Not serialized. It is filled on first use and not reloaded afterwards, so test cases saved
     * later are not seen by this instance.
     */
    private transient List testCaseList = null;
    

    //////////////////
    // Initialization

    
    public TestSuite() {
        super();
    }
    
    TestSuite(boolean isNew) {
        super(isNew);
    }


    ///////////////////////
    // Property Accessors

    public TestReport getTestReport() {
        if (testReport == null) {
            testReport = (TestReport) testReportHandle.dereference();
        }
        return testReport;
    }

    public void setTestReport(TestReport testReport) {
        // access
        setDirty();
        // modify
        this.testReport = testReport;
        testReportHandle = new Handle(testReport);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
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
     * Clears the list again on failure so the next call retries. The error is rethrown as an
     * unchecked PersistenceRuntimeException, so the getters need no throws clause.
     */
    private void initTestCaseCache() {
        if (testCaseList == null) {
            testCaseList = new ArrayList();
            try {
                CollectionUtil.addAll(testCaseList,
                    TestCaseFactory.getInstance().restoreAllForTestSuite(this));
            }
            catch (PersistenceException e){
                testCaseList = null;
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    /**
     * Returns a new array on each call, so sorting it in getSortedTestCases leaves the cached
     * order alone.
     */
    public TestCase [] getTestCases() {
        initTestCaseCache();
        return (TestCase[]) testCaseList.toArray(new TestCase[testCaseList.size()]);
    }
    
    public TestCase [] getSortedTestCases() {
        TestCase [] tests = getTestCases();
        Arrays.sort(tests, new TestCaseComparator());
        return tests;
    }

    public void delete() {
        super.delete();
    }

    /**
     * Returns a fraction from 0 to 1: 9 successes in 12 tests gives 0.75, and no tests gives 0.
     */
    public double getSuccessPercentage() {
        return (numberOfTests > 0 ? ((double) numberOfSuccesses) / ((double) numberOfTests) : 0);
    }

    /**
     * Summed from the loaded cases, not from the stored counts. Cases with times 120 and 30 give a
     * total of 150, in the same unit as TestCase.getTime.
     */
    public long getTime() {
        long time = 0;
        TestCase [] testCases = getTestCases();
        for (int i = 0; i < testCases.length; i++) {
            time += testCases[i].getTime();
        }

        return time;
    }
    
    /**
     * Formats the summed time the same way TestCase formats the time of a single case.
     */
    public String getFormattedDuration() {
        Duration duration = new Duration(getTime());
        return duration.getLeastUnit(true, true);
    }
}
