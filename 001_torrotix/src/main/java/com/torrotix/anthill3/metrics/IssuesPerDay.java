/*
 * Holds an issue count for one day, optionally with a workflow name. The two-argument constructor
 * leaves the name null.
 */
package com.torrotix.anthill3.metrics;

import java.io.Serializable;
import java.util.Date;

public class IssuesPerDay implements Serializable {
    /**
     * Serial version UID needed by serializable.
     */
    private static final long serialVersionUID = -8240120177711334499L;
    
    private String workflowName = null;
    private Long issues = null;
    private Date date = null;
    
    public IssuesPerDay(Long issues, Date day) {
        this.issues = issues;
        
        setDay(day);
    }
    
    public IssuesPerDay(String workflow, Long issues, Date day) {
        this.issues = issues;
        setDay(day);
        this.workflowName = workflow;
        
    }
    
    public Long getIssues() {
        return issues;
    }

    public Date getDay() {
        return date == null ? null : (Date) date.clone();
    }

    private void setDay(Date day) {
        // Copies the date and keeps null as null, so neither the caller's Date nor the copy from
        // getDay can change this record.
        this.date = day == null ? null : (Date)day.clone();
    }

    public String getWorkflowName() {
        return workflowName;
    }
}
