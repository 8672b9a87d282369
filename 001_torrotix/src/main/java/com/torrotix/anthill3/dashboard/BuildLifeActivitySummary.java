/*
 * Snapshot of one build life's workflow: its status, latest stamp value, priority and start date,
 * three permission flags, and the ids and names of its build life, project, case, workflow and
 * environment. Values are fixed at construction, since no public setter exists; only the start
 * date goes through a setter, which copies it, and getStartDate copies it again on the way out.
 * toString joins the descriptive values with DELIMITER, and getDurationSinceStart measures from
 * the start to the moment of the call.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

public class BuildLifeActivitySummary implements Serializable {

    /**
     * Separator that toString places between values.
     */
    public static final String DELIMITER = " | ";

    private static final long serialVersionUID = 7614754738083285499L;

    private Long buildLifeId;

    private Long envId;
    private Long projectId;

    private Long caseId;

    private String projectName;
    
    private Long workflowId;
    private String workflowName;

    private String envName;

    private WorkflowStatusEnum status;

    private String latestStamp;

    private WorkflowPriorityEnum priority;

    private Date startDate;
    
    /**
     * The three can flags are stored as the constructor receives them and are never worked out
     * again here.
     */
    private boolean canAbort;

    private boolean canSuspendResume;

    private boolean canPrioritize;
    
    
    public BuildLifeActivitySummary(Long buildLIfeId, Long projectId, String projectName, Long caseId, 
        Long workflowId, String workflowName, Long envId, String envName, WorkflowStatusEnum status, String latestStamp, 
        WorkflowPriorityEnum priority, Date startDate, boolean canAbort, boolean canSuspendResume, 
        boolean canPrioritize) {
        
        this.buildLifeId = buildLIfeId;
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
        // Goes through setStartDate, so the stored Date is a private copy.
        this.setStartDate(startDate);
        this.canAbort = canAbort;
        this.canSuspendResume = canSuspendResume;
        this.canPrioritize = canPrioritize;
    }
    
    
    public Long getBuildLifeId() {
        return this.buildLifeId;
    }
    
    
    public Long getProjectId() {
        return this.projectId;
    }
    

    public String getProjectName() {
        return this.projectName;
    }
    
    
    public Long getCaseId() {
        return caseId;
    }
    
    
    public Long getWorkflowId() {
        return this.workflowId;
    }
    
    
    public String getWorkflowName() {
        return this.workflowName;
    }
    
    
    public Long getEnvironmentId() {
        return this.envId;
    }
    
    
    public String getEnvironmentName() {
        return this.envName;
    }
    

    public WorkflowStatusEnum getStatus() {
        return this.status;
    }
    

    public String getLatestStampValue() {
        return this.latestStamp;
    }
    

    public WorkflowPriorityEnum getPriority() {
        return this.priority;
    }

    
    public Date getStartDate() {
    	return this.startDate == null ? null : (Date)this.startDate.clone();
    }
    
    protected void setStartDate(Date startDate) {
    	this.startDate = startDate == null ? null : (Date)startDate.clone();
    }
    
    public boolean getCanAbort() {
        return canAbort;
    }
    
    
    public boolean getCanSuspendResume() {
        return canSuspendResume;
    }

    public boolean getCanPrioritize() {
        return canPrioritize;
    }
    
    
    public String getDurationSinceStart() {
    	String result = "";
    	Date startTime = this.getStartDate();
    	
    	// With no start date the result is the literal N/A; otherwise it is the text of a Duration
    	// from the start to the current time, which changes with every call.
    	if (startTime != null) {
    		Duration duration = new Duration(this.getStartDate(), new Date());
    		result = duration.toString();
    	} else {
    		result = "N/A";
    	}
    	
    	return result;
    }
    
    /**
     * Generate the string representation of the 
     * workflow properties.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Joins eleven values with DELIMITER in constructor order, leaving out startDate and the
        // flags, and prints nulls as null. For example, ids 7 and 3, project Web, case 12,
        // workflow 5 named Build, environment 2 named QA, and no status, stamp or priority give 7
        // | 3 | Web | 12 | 5 | Build | 2 | QA | null | null | null.
        StringBuilder buf = new StringBuilder();
        
        buf.append(this.buildLifeId);
        buf.append(DELIMITER);

        buf.append(this.projectId);
        buf.append(DELIMITER);

        buf.append(this.projectName);
        buf.append(DELIMITER);

        buf.append(this.caseId);
        buf.append(DELIMITER);
        
        buf.append(this.workflowId);
        buf.append(DELIMITER);

        buf.append(this.workflowName);
        buf.append(DELIMITER);

        buf.append(this.envId);
        buf.append(DELIMITER);
        
        buf.append(this.envName);
        buf.append(DELIMITER);
        
        buf.append(String.valueOf(this.status));
        buf.append(DELIMITER);
        
        buf.append(this.latestStamp);
        buf.append(DELIMITER);
        
        buf.append(String.valueOf(this.priority));
        
        return buf.toString();
    }
}
