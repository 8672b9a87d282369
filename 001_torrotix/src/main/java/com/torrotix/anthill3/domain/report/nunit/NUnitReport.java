/*
 * Combines NUnit suite results into one summary. The report holds its own copy of the suite array.
 * The first getTestSummary call adds up each suite's failures, time, passing count and test count
 * into an NUnitTestSummary, which is then cached for later calls.
 */
package com.torrotix.anthill3.domain.report.nunit;

import com.torrotix.anthill3.domain.report.test.TestReport;
import com.torrotix.anthill3.domain.report.test.TestSummary;

/**
 * A test report of NUnit-style test results.
 */
public class NUnitReport implements TestReport {
    
    private NUnitSuiteResult[] suiteResultsArray = null;
    private NUnitTestSummary summary = null;

    /**
     * Default Constructor
     */
    private NUnitReport() {        
    }
    
    /**
     * Constructor
     * @param suiteResultArray array of NUnit test suite result data
     */
    public NUnitReport(NUnitSuiteResult[] suiteResultArray) {
        // Copying the array keeps later changes to the caller's array slots out of this report.
        // The suite objects themselves are still shared.
        this.suiteResultsArray = (suiteResultArray == null) ? null : suiteResultArray.clone();
    }
    
    /**
     * @return an array of test suite results.
     */
    public NUnitSuiteResult[] getSuiteResultArray() {
        return suiteResultsArray == null ? null : suiteResultsArray.clone();
    }
    
    @Override
    public TestSummary getTestSummary() {
        if (summary == null) {
            
            int failures = 0;
            int tests = 0;
            long time = 0L;
            int successful = 0;
            
            NUnitSuiteResult suite;
    
            for(int i = 0; i < suiteResultsArray.length; i++) {
                suite = suiteResultsArray[i];
                failures += suite.getFailures();
                time += suite.getTime();
                // Each suite's passing count is its tests minus its failures, so it comes from the
                // suite totals rather than from counting test cases again.
                successful += suite.getPassingTestCount();
                tests += suite.getTests();
            }
            
            summary = new NUnitTestSummary();
            summary.setFailures(failures);
            // The tests > 0 check guards the division. For example, 9 passing of 12 tests gives
            // 0.75.
            summary.setSuccessPercentage(tests > 0 ? (double) successful/(double) tests : 0);
            summary.setTests(tests);
            summary.setTime(time);
            summary.setPassingTests(successful);
        }
        
        return summary;
    }

}
