package com.torrotix.anthill3.domain.report.nunit;

import com.torrotix.anthill3.domain.report.test.TestSummary;

/**
 * Totals across all suites of an NUnitReport. The success percentage lives in the TestSummary base
 * class.
 */
public class NUnitTestSummary extends TestSummary {

    private int tests = 0;
    private int failures = 0;
    /**
     * Milliseconds, as produced by the unmarshaller's time conversion.
     */
    private long time = 0L;
    private int passingTests = 0;

    public void setTests(int tests) {
        this.tests = tests;
    }

    public int getTests() {
        return tests;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public int getFailures() {
        return failures;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
    
    public void setPassingTests(int passingTests) {
        this.passingTests = passingTests;
    }
    
    public int getPassingTests() {
        return passingTests;
    }
    
    /**
     * Get the average number of tests this test report ran per
     * second
     * @return the tests per second, or NaN if no time was recorded
     */
    public double getTestsPerSecond() {
        double result = Double.NaN;
        
        // For example, 50 tests in 2500 ms give 20 per second. A zero time leaves the result as
        // NaN and avoids division by zero.
        if(getTime() > 0L) {
            double seconds = getTime() / 1000.0;
            
            result = getTests() / seconds;
        }
        
        return result;
    }
}
