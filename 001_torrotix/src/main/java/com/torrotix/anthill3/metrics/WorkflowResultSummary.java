/*
 * Holds four totals for a workflow's runs and derives display strings from them: a whole-number
 * success percentage and an average duration, both falling back to zero when there are no runs.
 */
package com.torrotix.anthill3.metrics;

import com.torrotix.commons.util.Duration;

import java.io.Serializable;

/**
 * Represents an outline of successful versus overall runs for a workflow.
 */
public class WorkflowResultSummary implements Serializable {
    private static final long serialVersionUID = 1L;
    private long successDuration = 0;
    private long totalDuration = 0;
    private long successCount = 0;
    private long totalCount = 0;
    
    public WorkflowResultSummary(long successDuration, 
                                 long totalDuration, 
                                 long successCount, 
                                 long totalCount) {
        super();
        this.successDuration = successDuration;
        this.totalDuration = totalDuration;
        this.successCount = successCount;
        this.totalCount = totalCount;
    }
    
    public long getSuccessDuration() {
        return successDuration;
    }
    
    public long getTotalDuration() {
        return totalDuration;
    }
    
    public long getSuccessCount() {
        return successCount;
    }
    
    public long getTotalCount() {
        return totalCount;
    }
    
    /**
     * Integer division truncates, so 2 successes in 3 runs gives 200 / 3 = 66, returned as "66"; a
     * total of zero yields "0".
     */
    public String getSuccessPercent() {
        int percent = 0;
        if (totalCount > 0) {
            percent = (int) ((successCount * 100) / totalCount);
        }
        return String.valueOf(percent);
    }
    
    /**
     * Averages over all runs, not only the successful ones: a total of 900 over 4 runs gives 225,
     * and zero runs give a zero Duration before formatting.
     */
    public String getAvgDuration() {
        long averageDuration = 0;
        if (totalCount > 0) {
            averageDuration = (totalDuration / totalCount);
        }
        Duration avgDuration = new Duration(averageDuration);
        return avgDuration.getLeastUnit(true, false);
    }
}
