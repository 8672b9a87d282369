/*
 * Carries one run's project, workflow, duration and date with no public setters. The date is
 * copied on the way in and on the way out, so callers cannot change the stored value.
 */
package com.torrotix.anthill3.metrics;

import java.io.Serializable;
import java.util.Date;

public class WorkflowRunTime implements Serializable {
    private static final long serialVersionUID = -8126489007169842065L;
    
    private String projectName = null;
    private String workflowName = null;
    private Long runDuration = null;
    private Date date = null;
    
    public WorkflowRunTime(String projectName, String workflowName, Long runDuration, Date date) {
        super();
        
        this.workflowName = workflowName;
        this.projectName = projectName;
        this.runDuration = runDuration;
        // Going through setDate makes the constructor keep its own copy of the date, and a null
        // date stays null.
        setDate(date);
    }
    
    public String getProjectName() {
        return projectName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public Date getDate() {
        return date == null ? null : (Date)date.clone();
    }
    
    private void setDate(Date date) {
        this.date = (null == date) ? null : (Date) date.clone();
    }

    /**
     * Returns the duration given to the constructor unchanged, which may be null.
     */
    public Long getDurationSeconds() {
        return runDuration;
    }
}
