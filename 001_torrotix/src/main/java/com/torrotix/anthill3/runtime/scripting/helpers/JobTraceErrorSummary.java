/*
 * Serializable holder for one job's error report, with its name, URL and log error text, plus
 * per-step error summaries that are added one at a time and later read back together as an array.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class JobTraceErrorSummary implements Serializable {
    /*
     *   PRIVATE STATIC DATA MEMBERS
     */
    private static final long serialVersionUID = 87165435123487L;

    /*
     *   PRIVATE INSTANCE DATA MEMBERS
     */
    private String jobName = null;
    private String jobURL = null;
    protected String logErrors;
    /**
     * Keeps step summaries in the order they were added, including duplicates and nulls, since add
     * does no checks.
     */
    private List stepTraceErrorSummaryList = new LinkedList();

    /*
     *   PUBLIC PROPERTY GETTERS AND SETTERS
     */
    
    public String getJobName() {
        return jobName;
    }
    
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }
    
    public String getJobURL() {
        return jobURL;
    }
    
    public void setJobURL(String jobURL) {
        this.jobURL = jobURL;
    }
    
    public String getLogErrors() {
        return logErrors;
    }
    
    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }
    
    /**
     * The array is sized to the list, so toArray fills and returns it; an empty list yields a
     * zero-length array, not null.
     */
    public StepTraceErrorSummary[] getStepTraceErrorSummaryArray() {
        return 
            (StepTraceErrorSummary[]) stepTraceErrorSummaryList.toArray(
                (new StepTraceErrorSummary[stepTraceErrorSummaryList.size()]));
    }
    
    public void addStepTraceErrorSummary(StepTraceErrorSummary stepTraceErrorSummary) {
        stepTraceErrorSummaryList.add(stepTraceErrorSummary);
    }
}
