/*
 * Holds the aggregated totals of a QuickTestProReport as a TestSummary: test, failure, warning and
 * passing counts and the summed time.
 */
package com.torrotix.anthill3.domain.report.qtp;

import com.torrotix.anthill3.domain.report.test.TestSummary;

public class QuickTestProSummary extends TestSummary {
    
    private int tests = 0;
    private int failures = 0;
    /**
     * QuickTestProReport.getTestSummary never sets warnings, so it stays 0 there; time is in
     * whatever units the summed getTime() differences had.
     */
    private int warnings = 0;
    private long time = 0;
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
    
    public int getWarnings() {
        return warnings;
    }
    
    public void setWarnings(int warnings) {
        this.warnings = warnings;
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
}
