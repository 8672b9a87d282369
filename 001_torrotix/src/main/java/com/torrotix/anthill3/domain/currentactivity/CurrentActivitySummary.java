package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

/**
 * Snapshot of one current activity entry. Apart from the protected setStartDate, no field changes
 * after construction. Any reference field may be null.
 */
public class CurrentActivitySummary 
implements Serializable {
    private static final long serialVersionUID = 1L;

    ////
    //// Instance
    ////
    
    private Long requestId;
    private RequestSourceEnum requestSource;
    private BuildRequestStatusEnum requestStatus;
    private Long requestContextId;
    private Long buildLifeId;

    private Long projectId;
    private String projectName;
    
    private Long caseId;
    private Long workflowId;
    private String workflowName;
    
    private Long envId;
    private String envName;

    private WorkflowStatusEnum status;
    private String latestStamp;
    private WorkflowPriorityEnum priority;
    private Date startDate;

    /**
     * Fixed at construction; these flags do not follow later changes to the request or workflow.
     */
    private boolean canAbort;
    private boolean canSuspendResume; 
    private boolean canPrioritize;

    /**
     *
     * @param requestId Long may be null
     * @param requestSource RequestSourceEnum may be null
     * @param requestStatus BuildRequestStatusEnum may be null
     * @param requestContextId Long may be null
     * @param buildLifeId Long may be null
     * @param projectId Long may be null
     * @param projectName String may be null
     * @param caseId Long may be null
     * @param workflowId Long may be null
     * @param workflowName String may be null
     * @param envId Long may be null
     * @param envName String may be null
     * @param status WorkflowStatusEnum may be null
     * @param latestStamp String may be null
     * @param priority WorkflowPriorityEnum may be null
     * @param startDate Date may be null
     * @param canAbort boolean
     * @param canSuspendResume boolean
     * @param canPrioritize boolean
     */
    public CurrentActivitySummary(
            Long requestId,
            RequestSourceEnum requestSource,
            BuildRequestStatusEnum requestStatus,
            Long requestContextId, 
            Long buildLifeId,
            Long projectId, 
            String projectName,
            Long caseId, 
            Long workflowId, 
            String workflowName, 
            Long envId, 
            String envName,
            WorkflowStatusEnum status,
            String latestStamp, 
            WorkflowPriorityEnum priority,
            Date startDate, 
            boolean canAbort,
            boolean canSuspendResume,
            boolean canPrioritize) {
        this.requestId = requestId;
        this.requestSource = requestSource;
        this.requestStatus = requestStatus;
        this.requestContextId = requestContextId;
        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.envId = envId;
        this.envName = envName;
        this.status = status;
        this.latestStamp = latestStamp;
        this.priority = priority;
        // A subclass override of setStartDate would run here, before canAbort and the later fields
        // are set.
        setStartDate(startDate); // this method copies
        this.canAbort = canAbort;
        this.canSuspendResume = canSuspendResume;
        this.canPrioritize = canPrioritize;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getRequestId() {
        return requestId;
    }

    /**
     * 
     * @return RequestSourceEnum may be null
     */
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }

    /**
     * 
     * @return BuildRequestStatusEnum may be null
     */
    public BuildRequestStatusEnum getRequestStatus() {
        return requestStatus;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getRequestContextId() {
        return requestContextId;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * 
     * @return String may be null
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getCaseId() {
        return caseId;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getWorkflowId() {
        return workflowId;
    }

    /**
     * 
     * @return String may be null
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * 
     * @return Long may be null
     */
    public Long getEnvironmentId() {
        return envId;
    }

    /**
     * 
     * @return String may be null
     */
    public String getEnvironmentName() {
        return envName;
    }

    /**
     * 
     * @return WorkflowStatusEnum  may be null
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }

    /**
     * 
     * @return String may be null
     */
    public String getLatestStampValue() {
        return latestStamp;
    }

    /**
     * 
     * @return WorkflowPriorityEnum may be null
     */
    public WorkflowPriorityEnum getPriority() {
        return priority;
    }

    /**
     * 
     * @return a defensive copy of a date may be null
     */
    public Date getStartDate() {
        return (startDate == null)?(null):((Date)startDate.clone());
    }

    /**
     * Stores the given date by a defensive copy
     * @param startDate Date may be null
     */
    protected void setStartDate(Date startDate) 
    {
        this.startDate = (startDate == null)?(null):((Date)startDate.clone());
    }

    /**
     * 
     * @return boolean
     */
    public boolean getCanAbort() {
        return canAbort;
    }

    /**
     * 
     * @return boolean
     */
    public boolean getCanSuspendResume() {
        return canSuspendResume;
    }

    /**
     * 
     * @return boolean
     */
    public boolean getCanPrioritize() {
        return canPrioritize;
    }
    
    /**
     * 
     * @return String non-null
     */
    public String getDurationSinceStart() {
        String result;
        // Measured against the current clock on each call, so the text grows between calls. For
        // example, a start ten minutes ago gives a ten-minute Duration, rendered by
        // Duration.toString. Each getStartDate call makes its own copy. With no start date the
        // result is the literal "N/A", never null.
        if (getStartDate() != null) {
            Duration duration = new Duration(getStartDate(), new Date());
            result = duration.toString();
        }
        else {
            result = "N/A";
        }
        return result;
    }
}
