package com.torrotix.anthill3.domain.report.nunit;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a bean for holding NUnit suite results
 */
public class NUnitSuiteResult {

    private String name = null;
    private int tests = 0;
    private int failures = 0;
    private long time = 0L;
    /**
     * This holds NUnitTestCaseResult objects in the order they were added.
     */
    private List testCaseList = new ArrayList();

    /**
     * @param failures The failures to set.
     */
    public void setFailures(int failures) {
        this.failures = failures;
    }
    /**
     * @return Returns the failures.
     */
    public int getFailures() {
        return failures;
    }
    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }
    /**
     * @param tests The tests to set.
     */
    public void setTests(int tests) {
        this.tests = tests;
    }
    /**
     * @return Returns the tests.
     */
    public int getTests() {
        return tests;
    }
    /**
     * @param time The time to set.
     */
    public void setTime(long time) {
        this.time = time;
    }
    /**
     * @return Returns the time.
     */
    public long getTime() {
        return time;
    }
    /**
     * @param result The test case result to add.
     */
    public void addTestCaseResult(NUnitTestCaseResult result) {
        testCaseList.add(result);
    }
    /**
     * @return returns all testcase results.
     */
    public NUnitTestCaseResult[] getTestCaseResults() {
        // A new array is returned on each call, so changing it does not touch the stored list.
        NUnitTestCaseResult[] result = new NUnitTestCaseResult[testCaseList.size()];
        testCaseList.toArray(result);
        return result;
    }
    
    /**
     * @return the number of passing tests
     */
    public int getPassingTestCount() {
        // Derived rather than stored, e.g. 10 tests and 2 failures give 8. The unmarshaller counts
        // only executed cases in tests, so skipped cases count neither way.
        return tests - failures;
    }
}
