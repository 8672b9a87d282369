package com.torrotix.anthill3.domain.report.cppunit;

import com.torrotix.anthill3.domain.report.test.TestSummary;

/**
 * Holds totals across all report files. The passing count is stored as given, not worked out from
 * tests, errors and failures.
 */
public class CppUnitTestSummary 
extends TestSummary {
    
    private int tests = 0;
    private int errors = 0;
    private int failures = 0;
    /**
     * The generator sets this from Tests minus FailuresTotal, so it need not equal tests minus
     * errors minus failures.
     */
    private int passingTests = 0;
    
    
    /**
     * Sets the tests attribute. 
     * 
     * <p>Tests are the total number of tests that were processed.
     * 
     * @param tests Must be >= 0.
     */
    public void setTests(int tests) {
        this.tests = tests;
    }
    
    
    /**
     * Returns the tests attribute.
     *
     * <p>Tests are the total number of tests that were processed.
     *
     * @return int number >= 0.
     */
    public int getTests() {
        return tests;
    }
    
    
    /**
     * Sets the errors attribute. 
     * 
     * <p>Errors are the total number of tests that ended in an error.
     * 
     * @param errors Must be >= 0.
     */
    public void setErrors(int errors) {
        this.errors = errors;
    }
    
    
    /**
     * Returns the errors attribute.
     *
     * <p>Errors are the total number of tests that ended in an error.
     *
     * @return int number >= 0.
     */
    public int getErrors() {
        return errors;
    }
    
    
    /**
     * Sets the failures attribute. 
     * 
     * <p>Failures are the total number of failed tests.
     * 
     * @param failures Must be >= 0.
     */
    public void setFailures(int failures) {
        this.failures = failures;
    }
    
    
    /**
     * Returns the failures attribute.
     *
     * <p>Failures are the total number of failed tests.
     *
     * @return int number >= 0.
     */
    public int getFailures() {
        return failures;
    }
    
    
    /**
     * Sets the number of passing tests.
     * 
     * @param passingTests The number of passing tests.
     * 
     */
    public void setPassingTests(int passingTests) {
        this.passingTests = passingTests;
    }
    
    
    /**
     * Gets the number of passing tests.
     * 
     * @return The number of passing tests.
     */
    public int getPassingTests() {
        return passingTests;
    }
    
}
