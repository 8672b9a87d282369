/*
 * One row of the operations dashboard: project, workflow, case id, status, request source, and
 * start and end dates. The constructor routes the dates through the protected setters, which clone
 * them, and the getters clone again, so no caller ever holds the stored Date objects. toString
 * joins project name, workflow name and case id with " | ", giving for example "Core | Nightly |
 * 42"; a null field prints as "null". getDuration builds its text once and caches it in a
 * transient field.
 */
package com.torrotix.anthill3.dashboard.operations;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

public class WorkflowCaseSummary implements Serializable {
    //fields------------------------------------------------------------
    private static final long serialVersionUID = 1;

    private static final String DELIMITER = " | ";

    private Long projectId;
    private String projectName;
    private WorkflowStatusEnum status;
    private Date startDate;
    private Date endDate;
    private Long caseId;
    private Long workflowId;
    private String workflowName;
    private RequestSourceEnum requestSource;
    
    private transient String duration;

    //constructors------------------------------------------------------
    public WorkflowCaseSummary(
            Long projectId, 
            String projectName, 
            WorkflowStatusEnum status, 
            Date startDate,
            Date endDate,
            Long caseId, 
            Long workflowId, 
            String workflowName,
            RequestSourceEnum requestSource) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.status = status;
        setStartDate(startDate);
        setEndDate(endDate);
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.requestSource = requestSource;
    }

    //accessors---------------------------------------------------------
    public Long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public Long getCaseId() {
        return caseId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }
    
    public WorkflowStatusEnum getStatus() {
        return status;
    }

    /**
     * Returns null when no status is set; otherwise it returns the colour the status enum
     * supplies.
     */
    public String getStatusColor() {
        String color = null;
        if (status != null) {
            color = status.getColor(); 
        }
        return color;
    }
    
    public Date getStartDate() {
        return (startDate == null ? null : (Date) startDate.clone());
    }

    protected void setStartDate(Date startDate) {
        this.startDate = (startDate == null ? null : (Date) startDate.clone());
    }
    
    public Date getEndDate() {
        return (endDate == null ? null : (Date) endDate.clone());
    }

    protected void setEndDate(Date endDate) {
        this.endDate = (endDate == null ? null : (Date) endDate.clone());
    }

    //actions-----------------------------------------------------------
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append(projectName);
        buf.append(DELIMITER);

        buf.append(workflowName);
        buf.append(DELIMITER);

        buf.append(caseId);
        return buf.toString();
    }

    public String getDuration() {
        // Unlike MyActivity, a missing start date does not yield "-". In that case ms stays 0 and
        // is still formatted by Duration, so this method builds a string whenever the cache is
        // empty. An open end date measures to the current clock, and the cached text then stays
        // fixed for this object.
        if (duration == null) {
        long ms = 0;
        if (startDate != null) {
            ms = (endDate == null ? System.currentTimeMillis() : endDate.getTime()) - 
                        startDate.getTime();
        }
        Duration d = new Duration(ms);
        duration = d.getLeastUnit(true, false);
        }
        return duration;
    }
    
    public RequestSourceEnum getRequestSource() {
        return this.requestSource;
    }
}
