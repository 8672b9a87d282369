package com.torrotix.anthill3.runtime.scripting.helpers;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/** a transient structure used to summarize build error statistics for a certain build life */
public class StepTraceErrorSummary implements Serializable {
    /**
     * Keep this value unchanged, or previously serialized instances will no longer deserialize.
     */
    private static final long serialVersionUID = 364523546521735481L;

    /** the step index */
    private int stepIndex = 0;

    /** the name of the step in the given build life */
    private String stepName = null;

    /** the URL of the given step on the build life */
    private String stepURL = null;

    protected String logErrors;


    /** a list of summaries for each of the command trace logs
     *for the steps execution */
    private List cmdTraceErrorSummaryList = new LinkedList();


    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepURL() {
        return stepURL;
    }

    public void setStepURL(String stepURL) {
        this.stepURL = stepURL;
    }

    /**
     * returns an array of command trace error summaries belonging to
     * the step trace log.
     * 
     * @return the command trace error summaries, in the order they were added
     */
    public CommandTraceErrorSummary[] getCommandTraceErrorSummaryArray() {
        // The typed argument makes toArray return a CommandTraceErrorSummary array in insertion
        // order. An element of another type in the raw list would raise ArrayStoreException here.
        return (CommandTraceErrorSummary[]) 
            cmdTraceErrorSummaryList.toArray(
                new CommandTraceErrorSummary[cmdTraceErrorSummaryList.size()]);
    }

    /**
     * adds a command trace error summary to the step trace log.
     * 
     * @param cmdTraceSummary the summary to add
     */
    public void addCommandTraceErrorSummary(CommandTraceErrorSummary cmdTraceSummary) {
        // Null is accepted and will appear in the returned array.
        this.cmdTraceErrorSummaryList.add(cmdTraceSummary);
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public String getLogErrors() {
        return this.logErrors;
    }

    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }
}
