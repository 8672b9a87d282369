package com.torrotix.anthill3.domain.report.cppunit;

import java.util.ArrayList;
import java.util.List;

/**
 * TestSuite, the container of TestCases.
 */
public class CppUnitSuiteResult {
    
    private int errors = 0;
    private int failures = 0;
    private String name = null;
    private int tests = 0;
    /**
     * The counters are kept in step with this list only by addTestCaseResult. The setters
     * overwrite them without touching the list.
     */
    private List testCaseList = new ArrayList();
    
    /**
     * Sets the errors attribute. 
     * 
     * <p>Errors are the number of test cases in this suite that ended in an error.
     * 
     * @param errors Must be >= 0.
     */
    public void setErrors(int errors) {
        this.errors = errors;
    }
    
    /**
     * Returns the errors attribute.
     *
     * <p>Errors are the number of test cases in this suite that ended in an error.
     *
     * @return int number >= 0.
     */
    public int getErrors() {
        return errors;
    }
    
    /**
     * Sets the failures attribute. 
     * 
     * <p>Failures are the number of test cases in this suite that failed.
     * 
     * @param failures Must be >= 0.
     */
    public void setFailures(int failures) {
        this.failures = failures;
    }
    
    /**
     * Returns the failures attribute.
     *
     * <p>Failures are the number of test cases in this suite that failed.
     *
     * @return int number >= 0.
     */
    public int getFailures() {
        return failures;
    }
    
    /**
     * Sets the name attribute. 
     * 
     * <p>Name is the suite name.
     * 
     * @param name the suite name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns the name attribute.
     *
     * <p>Name is the suite name.
     *
     * @return String 
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the tests attribute. 
     * 
     * <p>Tests are the number of tests sent to this suite.
     * 
     * @param tests Must be >= 0.
     */
    public void setTests(int tests) {
        this.tests = tests;
    }
    
    /**
     * Returns the tests attribute.
     *
     * <p>Tests are the number of tests sent to this suite.
     *
     * @return int number >= 0.
     */
    public int getTests() {
        return tests;
    }

    
    /**
     * Add test case result 
     * 
     * @param result
     */
    public void addTestCaseResult(CppUnitTestCaseResult result) {        
        // A result counts as an error or a failure, never both; error wins when both hold. Every
        // result adds one to tests.
        if (result.isError()) {
            errors++;
        } else if (result.isFailure()) {
            failures++;
        } 
        tests++;
        testCaseList.add(result); 
    }
    
    /**
     * Get test case results. 
     * 
     * @return CppUnitTestCaseResult[] can be empty. 
     */
    public CppUnitTestCaseResult[] getTestCaseResults() {
        // Builds a new array on each call, so callers cannot change the internal list through it.
        CppUnitTestCaseResult result[] = new CppUnitTestCaseResult[testCaseList.size()]; 
        testCaseList.toArray(result); 
        return result;
    }

    /**
     * @return The number of passing tests.
     */
    public int getPassingTestCount() {
        // E.g. 5 tests with 1 error and 2 failures gives 2 passing. This matches the list only
        // when the counts came from addTestCaseResult.
        return tests - errors - failures;
    }
    
}
