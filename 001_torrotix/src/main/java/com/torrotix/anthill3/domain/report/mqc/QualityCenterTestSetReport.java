/*
 * Builds a cached summary of a Quality Center test set. The constructor stores the set. The first
 * getTestSummary call walks every test, puts its last run's state into at most one status counter
 * and adds up the run durations. It fills a QualityCenterTestSetSummary, which every later call
 * returns unchanged.
 */
package com.torrotix.anthill3.domain.report.mqc;

import com.torrotix.anthill3.domain.report.test.TestReport;
import com.torrotix.anthill3.domain.report.test.TestSummary;
import com.torrotix.command.test.mqc.Run;
import com.torrotix.command.test.mqc.Test;
import com.torrotix.command.test.mqc.TestSet;

import org.apache.log4j.Logger;

/**
 * A test report that wraps a HP Quality Center test set.
 */
public class QualityCenterTestSetReport implements TestReport {
    
    private static final Logger log = Logger.getLogger( QualityCenterTestSetReport.class.getName() );
    
    private TestSet testSet = null;
    /**
     * Stays null until the first getTestSummary call. After that it is never rebuilt, so later
     * changes to the test set's list do not show in the summary.
     */
    private QualityCenterTestSetSummary summary = null;
    
    /**
     * Constructor
     * @param testSet the test set to report on
     */
    public QualityCenterTestSetReport(TestSet testSet) {
        this.testSet = testSet;
    }
    
    /**
     * 
     * @return the test set being reported on
     */
    public TestSet getTestSet() {
        return testSet;
    }

    /**
     * @see com.torrotix.anthill3.domain.report.test.TestReport#getTestSummary()
     */
    @SuppressWarnings("unchecked")
    public TestSummary getTestSummary() {
        if (summary == null) {
        
            int failures = 0;
            int successful = 0;
            int notRun = 0;
            int notCompleted = 0;
            int notAvailable = 0;
            int tests = 0;
            long time = 0L;
            
            // The total includes tests whose last run matches none of the five states checked
            // below, so the status counters can add up to less than this.
            tests = testSet.getTestList().size();
            
            for (int i = 0; i < testSet.getTestList().size(); i++) {
                Test test = testSet.getTestList().get(i);
                Run run = test.getLastRun();
                
                // The else-if chain stops at the first match, with passed checked first, so a run
                // reporting several states is counted in only one category.
                if (run.isPassed()) {
                    successful++;
                }
                else if (run.isFailed()) {
                    failures++;
                }
                else if (run.isNoRun()) {
                    notRun++;
                }
                else if (run.isNotAvailable()) {
                    notAvailable++;
                }
                else if (run.isNotCompleted()) {
                    notCompleted++;
                }
                
                // A duration that is not an integer string, null included, is logged and left out
                // of the time. The test still counts in the total and in its status category.
                try {
                    time += Integer.parseInt(run.getDuration());
                }
                catch (NumberFormatException e) {
                    log.error("Error formating duration from Quality Center Test Set Run", e);
                }
            }
            
            summary = new QualityCenterTestSetSummary();
            summary.setFailures(failures);
            summary.setPassingTests(successful);
            summary.setNotCompleted(notCompleted);
            summary.setNotAvailable(notAvailable);
            summary.setNotRun(notRun);
            // Stored as a fraction, not a percent: 3 passed of 4 tests gives 0.75. With no passes
            // it is 0, which also skips dividing by zero for an empty set.
            summary.setSuccessPercentage(successful > 0 ? (double) successful/(double) tests : 0);
            summary.setTests(tests);
            summary.setTime(time);
        }
        return summary;
    }

}
