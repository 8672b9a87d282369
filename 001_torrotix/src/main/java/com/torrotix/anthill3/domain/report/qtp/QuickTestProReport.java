/*
 * Wraps the array of parsed results and derives one TestSummary from them. getTestSummary walks
 * every result, takes the Summary of its document, and sums the passed, failed and total counts
 * plus the elapsed time, which is the end time's getTime() minus the start time's. It then caches
 * the QuickTestProSummary, so later calls return the same object.
 */
package com.torrotix.anthill3.domain.report.qtp;

import com.torrotix.anthill3.domain.report.test.TestReport;
import com.torrotix.anthill3.domain.report.test.TestSummary;

/**
 * The QuickTest Pro report model contains a list of objects read from the
 * report XML, giving access to the test reports executed during a build.
 * Only the basic test summary data is aggregated here.
 */
public class QuickTestProReport implements TestReport {

    private QuickTestProResult[] qtpResults = null;
    private QuickTestProSummary summary = null;
    
    
    private QuickTestProReport() {}
    
    public QuickTestProReport(QuickTestProResult[] qtpResults) {
        
        setQuickTestProResultArray(qtpResults);
    }
    
    /**
     * Returns a shallow copy of the array: callers can replace entries in the copy, but the result
     * objects are shared.
     */
    public QuickTestProResult[] getQuickTestProResultArray() {
        return qtpResults == null ? null : qtpResults.clone();
    }
    
    private void setQuickTestProResultArray(QuickTestProResult[] qtpResults) {
        this.qtpResults = qtpResults == null ? null : qtpResults.clone();
    }
    
    @Override
    public TestSummary getTestSummary() {
        // Computed only on the first call, so later changes inside the results are not reflected.
        // Example: results with 3 of 4 passed and 1 of 2 passed give tests 6, passingTests 4, and
        // successPercentage 4/6 ≈ 0.667, a fraction rather than a percent; with zero tests it is
        // 0.0.
        if (summary == null) {
            int failures = 0;
            int tests = 0;
            long time = 0;
            int successful = 0;
            for (int i = 0; i < qtpResults.length; i++) {
                QuickTestProResult result = qtpResults[i];
                Summary qtpSummary = result.getReport().getDoc().getSummary();
                
                successful = successful + qtpSummary.getPassed();
                failures = failures + qtpSummary.getFailed();
                time = time + (qtpSummary.getETime().getTime() - qtpSummary.getSTime().getTime());
                tests = tests + qtpSummary.getTotal();
            }
            
            summary = new QuickTestProSummary();
            summary.setFailures(failures);
            summary.setSuccessPercentage(tests > 0 ? ((double) successful / tests) : 0.0d);
            summary.setTests(tests);
            summary.setTime(time);
            summary.setPassingTests(successful);
        }
        return summary;
    }
}
