/*
 * Holds one row of a user's activity view: a build request with its build life, workflow case,
 * project, workflow, both statuses, a stamp, and start and end dates. It also derives a display
 * duration from those dates. Both dates pass through ObjectUtil.clone in the constructor and again
 * in the getters. The duration text is built on the first getDuration call and cached in a
 * transient field, so it is not serialized and is built again after deserialization.
 */
package com.torrotix.anthill3.dashboard.myactivity;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.Date;

public class MyActivity implements Serializable {
    //fields------------------------------------------------------------
    private static final long serialVersionUID = 1;

    private Long requestId;
    private Long buildLifeId;
    private Long workflowCaseId;
    private String project;
    private Long projectId;
    private String workflow;
    private Long workflowId;
    private BuildRequestStatusEnum requestStatus;
    private WorkflowStatusEnum workflowStatus;
    private String stamp;
    private Date startDate;
    private Date endDate;
    /**
     * Lazily filled cache for getDuration; stays null until a call finds a non-null start date.
     */
    private transient String duration;

    //constructors------------------------------------------------------
    public MyActivity(Long requestId, Long buildLifeId, Long workflowCaseId, String project,                             
                      Long projectId, String workflow, Long workflowId,
                      BuildRequestStatusEnum requestStatus, WorkflowStatusEnum workflowStatus, String stamp, 
                      Date startDate, Date endDate) {
        this.requestId = requestId;
        this.buildLifeId = buildLifeId;
        this.workflowCaseId = workflowCaseId;
        this.project = project;
        this.projectId = projectId;
        this.workflow = workflow;
        this.workflowId = workflowId;
        this.requestStatus = requestStatus;
        this.workflowStatus = workflowStatus;
        this.stamp = stamp;
        this.startDate = ObjectUtil.clone(startDate);
        this.endDate = ObjectUtil.clone(endDate);
    }

    //accessors---------------------------------------------------------
    public Long getRequestId() {
        return requestId;
    }

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public Long getWorkflowCaseId() {
        return workflowCaseId;
    }

    public String getProject() {
        return project;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getWorkflow() {
        return workflow;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public BuildRequestStatusEnum getRequestStatus() {
        return requestStatus;
    }

    public WorkflowStatusEnum getWorkflowStatus() {
        return workflowStatus;
    }

    public String getStamp() {
        return stamp;
    }

    public Date getStartDate() {
        return ObjectUtil.clone(startDate);
    }

    public Date getEndDate() {
        return ObjectUtil.clone(endDate);
    }
    
    public String getDuration() {
        // Without a start date nothing is computed and the method falls through to "-". With an
        // open end date the span runs to the current clock, and because the text is then cached, a
        // still-running activity keeps the duration it had at the first call. Example: start
        // 10:00:00 and end 10:02:30 give ms = 150000, which is handed to Duration.
        if (duration == null && startDate != null) {
            long ms = (endDate == null ? System.currentTimeMillis() : endDate.getTime()) - 
                    startDate.getTime();
            Duration d = new Duration(ms);
            duration = d.getLeastUnit(true, false);
        }
        
        // "-" is the placeholder shown when no start date exists to measure from.
        return (duration != null ? duration : "-");
    }
}
