/*
 * Serializable holder for a workflow's name, URL and log error text, plus the error summaries of
 * its job traces, which are appended one at a time and read back as an array in the order they
 * were added.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * class for holding error information about a workflow and all it's job traces
 *
 */
public class WorkflowErrorSummary implements Serializable {

    ///////////////////////////////
    // Serialization Versions
    ///////////////////////////////

    private static final long serialVersionUID = 11893264123646236L;

    ///////////////////////////////
    // Fields
    ///////////////////////////////

    private String workflowName = null;

    private String workflowURL = null;

    private String logErrors;

    /**
     * Raw LinkedList; only addJobTraceErrorSummary puts entries in it, which keeps the cast in the
     * array getter valid.
     */
    private List jobTraceErrorSummaryList = new LinkedList();

    ///////////////////////////////
    // Accessors
    ///////////////////////////////

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getWorkflowURL() {
        return workflowURL;
    }

    public void setWorkflowURL(String workflowURL) {
        this.workflowURL = workflowURL;
    }

    public String getLogErrors() {
        return logErrors;
    }

    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }

    public JobTraceErrorSummary[] getJobTraceErrorSummaryArray() {

        // Builds a new array on each call, so changing it leaves the list untouched; an empty list
        // gives a zero-length array.
        return (JobTraceErrorSummary[]) jobTraceErrorSummaryList.toArray(new JobTraceErrorSummary[jobTraceErrorSummaryList.size()]);
    }

    ///////////////////////////////
    // Operations
    ///////////////////////////////

    public void addJobTraceErrorSummary(JobTraceErrorSummary jobTraceErrorSummary) {

        jobTraceErrorSummaryList.add(jobTraceErrorSummary);
    }
}
