/*
 * Holds a serializable snapshot of one workflow case on a build life: the project, workflow,
 * status, start and end dates, request source, requesting user and latest stamp. Dates are cloned
 * when stored and when returned. Some values are derived for display: the status color comes from
 * the status enum, a null stamp reads as an empty string, and an elapsed-time string is computed
 * lazily. That string is cached in a transient field.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

public class BuildLifeWorkflowCaseSummary implements Serializable {
    
    private static final long serialVersionUID = -8383203340667574349L;

    
    public static final String DELIMITER = " | ";
    
    private Long buildLifeId;
    private boolean buildLifeActive;
    private Long projectId;
    private String projectName;
    private WorkflowStatusEnum status ;
    private Date startDate ;
    private Date endDate ;
    private Long caseId;
    private Long workflowId;
    private String workflowName;
    private String latestStamp;
    private RequestSourceEnum requestSource;
    private Long userId;
    private String userName;
    private Long latestStatusId;
    
    /**
     * Transient, so a deserialized copy recomputes the string on its first getDuration call. Once
     * set it is never refreshed. For a case with no end date, it keeps the time measured at the
     * first call.
     */
    private transient String duration;
    
    
    public BuildLifeWorkflowCaseSummary(Long buildLIfeId,
            boolean buildLifeActive,
            Long projectId,
            String projectName,
            WorkflowStatusEnum status,
            Date startDate,
            Date endDate,
            Long caseId,
            Long workflowId,
            String workflowName,
            String latestStamp,
            RequestSourceEnum requestSource,
            Long userId,
            String userName,
            Long latestStatusId) {
        
        this.buildLifeId = buildLIfeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.status = status;
        // Start and end dates go through their setters so clones are stored.
        setStartDate(startDate);
        setEndDate(endDate);
        this.caseId = caseId;
        this.workflowId = workflowId;
        this.workflowName = workflowName;
        this.latestStamp = latestStamp;
        this.buildLifeActive = buildLifeActive;
        this.requestSource = requestSource;
        this.userId = userId;
        this.userName = userName;
        this.latestStatusId = latestStatusId;
        
    }
    
    
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    
    
    public boolean isBuildLifeActive() {
        return buildLifeActive;
    }
    
    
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
    
    
    public Long getUserId() {
        return userId;
    }
    
    
    public String getUserName() {
        return userName;
    }
    
    
    /**
     * Maps a null stamp to "" so display code can use the result without a null check.
     */
    public String getLatestStamp() {
        String result = latestStamp;
        if(latestStamp == null) {
            result = "";
        }
        return result;
    }
    
    
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    
    
    /**
     * Returns null when no status is set; otherwise the color comes from the status enum.
     */
    public String getStatusColor() {
        String color = null;
        
        if(status != null) {
            color = status.getColor();
        }
        
        return color ;
    }
    
    
    public Date getStartDate() {
        return (Date)(startDate == null ? null : startDate.clone()) ;
    }
    
    
    protected void setStartDate(Date startDate) {
        this.startDate = (Date)(startDate == null ? null : startDate.clone());
    }
    
    
    public Date getEndDate() {
        return (Date)(endDate == null ? null : endDate.clone());
    }
    
    
    protected void setEndDate(Date endDate) {
        this.endDate = (Date)(endDate == null ? null : endDate.clone());
    }
    
    
    /**
     * For example, build life 42, project "Web" and case 9 give "42 | Web | 9".
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append(buildLifeId);
        buf.append(DELIMITER);
        buf.append(projectName);
        buf.append(DELIMITER);
        buf.append(caseId);
        
        return buf.toString();
    }
    
    
    /**
     * Elapsed milliseconds are the end time, or the current time while the case has no end, minus
     * the start time. With no start date the value is 0. For example, a 10:00:00 start and a
     * 10:02:30 end give 150000 ms, which Duration then formats.
     */
    public String getDuration() {
        if(duration == null) {
            long ms = 0;
            
            if(startDate != null) {
                ms = (endDate == null ? System.currentTimeMillis() : endDate.getTime())
                        - startDate.getTime();
            }
            
            Duration d = new Duration(ms);
            
            duration = d.getLeastUnit(true, false);
        }
        
        return duration;
    }
    
    
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }
    
    
    public Long getLatestStatusId() {
        return latestStatusId;
    }
    
    
}
