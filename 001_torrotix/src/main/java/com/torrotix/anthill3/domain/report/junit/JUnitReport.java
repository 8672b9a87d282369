/*
 * Test report over an array of JUnit suite results. The array is cloned on the way in and on the
 * way out, so callers cannot swap its slots, but the suite objects themselves are shared.
 * getTestSummary sums every suite once and caches the totals.
 */
package com.torrotix.anthill3.domain.report.junit;

import com.torrotix.anthill3.domain.report.test.TestReport;
import com.torrotix.anthill3.domain.report.test.TestSummary;

public class JUnitReport implements TestReport {
    
    //**************************************************************************
    // Fields
    //**************************************************************************
    
    private JUnitSuiteResult[] suiteResultsArray = null;
    private JUnitTestSummary summary = null;
    
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    private JUnitReport() {
        
    }
    /**
     * A null array stays null, and getTestSummary then fails on it.
     */
    public JUnitReport(JUnitSuiteResult[] suiteResultArray) {
        this.suiteResultsArray = (suiteResultArray == null) ? 
            null : suiteResultArray.clone();
    }
    
    public JUnitSuiteResult[] getSuiteResultArray() {
        return (suiteResultsArray == null) ? 
            null : suiteResultsArray.clone();
    }
    
    public TestSummary getTestSummary() {
        
        // The summary is computed lazily and cached, so changes to the shared suite objects after
        // the first call are not reflected.
        if (summary == null) {
            int errors = 0;
            int failures = 0;
            int tests = 0;
            long time = 0;
            int successful = 0;
            
            for (int i = 0; i < suiteResultsArray.length; i++) {
                JUnitSuiteResult suite = suiteResultsArray[i];

                errors += suite.getErrors();
                failures += suite.getFailures();
                time += suite.getTime();
                // Passing tests per suite are tests minus errors minus failures, derived by
                // JUnitSuiteResult.
                successful += suite.getPassingTestCount();
                tests += suite.getTests();
            }
            
            summary = new JUnitTestSummary();
            summary.setErrors(errors);
            summary.setFailures(failures);
            // The success value is a fraction of passing over total tests. For example, 8 passing
            // of 10 gives 0.8. Zero tests give 0 instead of 0/0, which is NaN.
            summary.setSuccessPercentage((tests > 0) ? ((double)successful / (double)tests) : 0);
            summary.setTests(tests); 
            summary.setTime(time);
            summary.setPassingTests(successful);
        }
        
        return summary;
    }
}
