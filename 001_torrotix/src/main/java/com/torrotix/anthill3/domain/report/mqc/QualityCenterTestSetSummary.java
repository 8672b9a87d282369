package com.torrotix.anthill3.domain.report.mqc;

import com.torrotix.anthill3.domain.report.test.TestSummary;

/**
 * A summary of a test set from Quality Center.
 */
public class QualityCenterTestSetSummary extends TestSummary {
    
    /**
     * These values are filled in by QualityCenterTestSetReport from each test's last run. The
     * status counts need not add up to tests, because a run can match no status.
     */
    private int tests = 0;
    private int failures = 0;
    /**
     * This holds the sum of the run durations as they were parsed, with no unit conversion.
     */
    private long time = 0;
    /**
     * The success percentage is not held here. It is set through the inherited TestSummary setter.
     */
    private int passingTests = 0;
    private int notRun = 0;
    private int notCompleted = 0;
    private int notAvailable = 0;
    

    /**
     * @return the total number of tests
     */
    public int getTests() {
        return tests;
    }

    /**
     * Set the total number of tests in this test set run
     * @param tests the total number of tests
     */
    public void setTests(int tests) {
        // None of the setters check their values, so negative or inconsistent counts are stored as
        // given.
        this.tests = tests;
    }

    /**
     * @return the number of failures
     */
    public int getFailures() {
        return failures;
    }

    /**
     * Set the number of failures
     * @param failures the number of failures
     */
    public void setFailures(int failures) {
        this.failures = failures;
    }

    /**
     * @return the number of tests not run
     */
    public int getNotRun() {
        return notRun;
    }

    /**
     * @param notRun the number of tests not run
     */
    public void setNotRun(int notRun) {
        this.notRun = notRun;
    }

    /**
     * @return the number of tests not completed
     */
    public int getNotCompleted() {
        return notCompleted;
    }

    /**
     * @param notCompleted the number of tests not completed
     */
    public void setNotCompleted(int notCompleted) {
        this.notCompleted = notCompleted;
    }

    /**
     * @return the number of tests not available
     */
    public int getNotAvailable() {
        return notAvailable;
    }

    /**
     * @param notAvailable the number of tests not available
     */
    public void setNotAvailable(int notAvailable) {
        this.notAvailable = notAvailable;
    }

    /**
     * @return the total time the test set took to run
     */
    public long getTime() {
        return time;
    }

    /**
     * @param time the total time the test set took to run
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return the number of test that passed
     */
    public int getPassingTests() {
        return passingTests;
    }

    /**
     * @param passingTests number of test that passed
     */
    public void setPassingTests(int passingTests) {
        this.passingTests = passingTests;
    }
}
