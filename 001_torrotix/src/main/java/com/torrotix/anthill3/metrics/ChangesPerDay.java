/*
 * Holds a count of changes for one day, optionally tagged with a workflow name that the project
 * chart uses as its series key. The date is copied on the way in and on the way out.
 */
package com.torrotix.anthill3.metrics;

import java.io.Serializable;
import java.util.Date;

public class ChangesPerDay implements Serializable {
    /**
     * Serial version UID needed by serializable.
     */
    private static final long serialVersionUID = -8240120177711334499L;
    
    private String workflowName = null;
    private Long changes = null;
    private Date date = null;
    
    public ChangesPerDay(Long changes, Date day) {
        this.changes = changes;
        
        setDay(day);
    }
    
    public ChangesPerDay(String workflow, Long changes, Date day) {
        this.changes = changes;
        this.workflowName = workflow;
        
        setDay(day);
    }
    
    public Long getChanges() {
        return changes;
    }

    public Date getDay() {
        return date == null ? null : (Date) date.clone();
    }

    private void setDay(Date day) {
        // A null day stays null instead of failing on clone.
        this.date = day == null ? null : (Date)day.clone();
    }

    public String getWorkflowName() {
        return workflowName;
    }
}
