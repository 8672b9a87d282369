/*
 * Holds a mutable serializable bean that pairs a workflow with a build life id, latest stamp
 * value, status, end date and owner name. It has no constructor arguments: every field starts null
 * and is filled through its setter. Only the end date is copied, using commons-lang3
 * ObjectUtils.clone on the way in and out. That call returns null for null, so an unset date stays
 * null.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

public class OriginatingWorkflowSummary implements Serializable {

    
    private static final long serialVersionUID = 2L;
    /**
     * Stored by reference; the setter and getter pass the same Workflow object through.
     */
    private Workflow workflow = null;
    private Long buildLifeId = null;
    private String latestStampValue = null;
    private WorkflowStatusEnum buildLifeStatus = null;
    private Date endDate = null;
    private String ownerName = null;



    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }
    
    public Workflow getWorkflow() {
        return this.workflow;
    }
    
    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
    
    public Long getBuildLifeId() {
        return this.buildLifeId;
    }
    
    public void setLatestStampValue(String latestStampValue) {
        this.latestStampValue = latestStampValue;
    }
    
    public String getLatestStampValue() {
        return latestStampValue;
    }
    
    public void setBuildLifeStatus(WorkflowStatusEnum buildLifeStatus) {
        this.buildLifeStatus = buildLifeStatus;
    }
    
    public WorkflowStatusEnum getBuildLifeStatus() {
        return buildLifeStatus;
    }
    
    public void setEndDate(Date endDate) {
        // Stores a clone so later changes to the caller's Date do not reach this bean.
        this.endDate = ObjectUtils.clone(endDate);
    }
    
    public Date getEndDate() {
        return ObjectUtils.clone(endDate);
    }
    
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public String getOwnerName() {
        return this.ownerName;
    }
}
