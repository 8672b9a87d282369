/*
 * Mutable record of one JUnit suite: its name, package, error, failure and test counts, and its
 * time in milliseconds as set by the unmarshaller. Its test case results are kept in the order
 * they were added.
 */
package com.torrotix.anthill3.domain.report.junit;

import java.util.ArrayList;
import java.util.List;

public class JUnitSuiteResult {
    
    //**************************************************************************
    // Fields
    //**************************************************************************

    private int errors = 0;
    private int failures = 0;
    private String name = null;
    private String jPackage = null;
    /**
     * Filled from the number of testcase elements found, not from a suite attribute.
     */
    private int tests = 0;
    private long time = 0;
    /**
     * Raw list of JUnitTestCaseResult objects, created in the constructor so adding never meets
     * null.
     */
    private List testCaseList = null;
    
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public JUnitSuiteResult() {
        testCaseList = new ArrayList();
    }
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    public void setErrors(int errors) {
        this.errors = errors;
    }
    
    public int getErrors() {
        return errors;
    }
    
    public void setFailures(int failures) {
        this.failures = failures;
    }
    
    public int getFailures() {
        return failures;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setPackage(String jPackage) {
        this.jPackage = jPackage;
    }
    
    public String getPackage() {
        return jPackage;
    }
    
    public void setTests(int tests) {
        this.tests = tests;
    }
    
    public int getTests() {
        return tests;
    }
    
    public void setTime(long time) {
        this.time = time;
    }
    
    public long getTime() {
        return time;
    }

    public void addTestCaseResult(JUnitTestCaseResult result) {
        testCaseList.add(result);
    }
    
    /**
     * A new array is built on each call, so changing it leaves the internal list untouched; the
     * case objects inside are shared.
     */
    public JUnitTestCaseResult[] getTestCaseResults() {
        JUnitTestCaseResult[] result = new JUnitTestCaseResult[testCaseList.size()];
        testCaseList.toArray(result);
        return result;
    }
    
    /**
     * The count is derived, not stored. For example, 10 tests with 1 error and 2 failures give 7.
     * The unmarshaller counts each case as at most one error or one failure, so with its values
     * this stays within 0 and tests.
     */
    public int getPassingTestCount() {
        return tests - errors - failures;
    }
    
}
