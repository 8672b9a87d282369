/*
 * Holds the test totals produced by JUnitReport.getTestSummary: tests, errors, failures, passing
 * tests and total time in milliseconds. Each value is set once there through the setters, and a
 * throughput figure is derived from tests and time on request.
 */
package com.torrotix.anthill3.domain.report.junit;

import com.torrotix.anthill3.domain.report.test.TestSummary;

public class JUnitTestSummary extends TestSummary {
    
    //**************************************************************************
    // Fields
    //**************************************************************************
    
    private int tests = 0;
    private int errors = 0;
    private int failures = 0;
    /**
     * Milliseconds, summed from each suite's time.
     */
    private long time = 0;
    private int passingTests = 0;
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    
    public void setTests(int tests) {
        this.tests = tests;
    }
    
    public int getTests() {
        return tests;
    }
    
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
     * Converts milliseconds to seconds before dividing. For example, 50 tests over 2500 ms is 2.5
     * seconds and gives 20. A time of zero or below returns NaN instead of infinity.
     */
    public double getTestsPerSecond() {
        double result = Double.NaN;
        if (getTime() > 0) {
            double seconds = getTime() / (double)1000;
            result = getTests() / seconds;
        }

        return result;
    }
}
