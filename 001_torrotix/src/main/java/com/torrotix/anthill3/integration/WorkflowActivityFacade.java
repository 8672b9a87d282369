/*
 * Records one workflow run as a serializable JavaBean: identifying strings for the workflow,
 * project and build life, a status string, and start and end times as Calendar objects. Fields
 * start null and are filled only through the setters.
 */
package com.torrotix.anthill3.integration;

import java.util.Calendar;

/**
 * One run of a workflow, as the activity lists report it.
 */
public class WorkflowActivityFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String workflowId;
    private String workflowName;
    private String projectName;
    private String buildLifeId;
    private String status;
    /**
     * The setter stores and the getter returns the Calendar object itself, so a caller who changes
     * that object later also changes what this bean reports.
     */
    private Calendar startDate;
    /**
     * Nothing here requires this to be set or to fall after startDate.
     */
    private Calendar endDate;

    public WorkflowActivityFacade() {
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(String buildLifeId) {
        this.buildLifeId = buildLifeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }
}
