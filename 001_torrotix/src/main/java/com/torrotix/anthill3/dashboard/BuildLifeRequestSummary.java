/*
 * Snapshot of one build request for a build life: its status, the project and workflow ids and
 * names, the case id, the request id and date, whether the build life is inactive, and an optional
 * delay-until date. The two constructors differ only in the delay date, which the shorter one
 * leaves null. Dates are handed out as copies, so callers cannot change the stored times through a
 * getter.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;

import java.io.Serializable;
import java.util.Date;

public class BuildLifeRequestSummary implements Serializable {

    public static final String DELIMITER = " | ";

    private static final long serialVersionUID = -1196196220938609081L;

    private BuildRequestStatusEnum status;
    private Long buildLifeId;
    private Long projectId;
    private String projectName;
    private Long workflowId;
    private Long caseId;
    private String workflowName;
    private Date requestDate;
    private Long buildRequestId;
    /**
     * Reported by getBuildLifeInactive and set once by either constructor.
     */
    private boolean inactive;
    private Date delayUntilDate;
    
    public BuildLifeRequestSummary(BuildRequestStatusEnum status, Long buildLifeId, Long projectId, 
            String projectName, Long workflowId, Long caseId, String workflowName, Date requestDate, Long buildRequestId, boolean inactive) {
        
        this.status = status;
        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.caseId = caseId;
        this.workflowName = workflowName;
        // Routed through setDate, so the stored request date is a copy of the caller's.
        this.setDate(requestDate);
        this.buildRequestId = buildRequestId;
        this.inactive = inactive;
        // Explicit null marks that no delay was given, and getDelayUntilDate then returns null.
        this.delayUntilDate = null;
    }

    public BuildLifeRequestSummary(BuildRequestStatusEnum status, Long buildLifeId, Long projectId, 
        String projectName, Long workflowId, Long caseId, String workflowName, Date requestDate, Long buildRequestId, boolean inactive, Date delayUntilDate) {
        
        this.status = status;
        this.buildLifeId = buildLifeId;
        this.projectId = projectId;
        this.projectName = projectName;
        this.workflowId = workflowId;
        this.caseId = caseId;
        this.workflowName = workflowName;
        this.setDate(requestDate);
        this.buildRequestId = buildRequestId;
        this.inactive = inactive;
        this.delayUntilDate = delayUntilDate;
    }

    public BuildRequestStatusEnum getStatus() {
        return this.status;
    }

    
    public Long getBuildLifeId() {
        return this.buildLifeId;
    }

    
    public boolean getBuildLifeInactive() {
        return this.inactive;
    }
    
    
    public Long getProjectId() {
        return this.projectId;
    }

    
    public String getProjectName() {
        return this.projectName;
    }

    
    public Long getWorkflowId() {
        return this.workflowId;
    }

    
    public Long getWorkflowCaseId() {
        return this.caseId;
    }
    
    
    public String getWorkflowName() {
        return this.workflowName;
    }

    
    /**
     * Returns a clone of the request date, or null when none was given.
     */
    public Date getDate() {
        return this.requestDate == null ? null : (Date)this.requestDate.clone();
    }

    
    public Date getDelayUntilDate() {
        return this.delayUntilDate == null ? null : (Date)this.delayUntilDate.clone();
    }

    
    /**
     * Protected, so only this class, its subclasses or the package can change the request date
     * after construction; it stores a clone or null.
     */
    protected void setDate(Date requestDate) {
        this.requestDate = requestDate == null ? null : (Date)requestDate.clone();
    }

    
    /**
     * Applies the same copying rule as setDate to the delay date; the parameter name has no effect
     * on what is stored.
     */
    protected void setDelayUntilDate(Date requestDate) {
        this.delayUntilDate = requestDate == null ? null : (Date)requestDate.clone();
    }

    
    public Long getRequestId() {
        return this.buildRequestId;
    }

}
