/*
 * Carries one active job's details: its status, its start and end times, and the ids and names of
 * its project, workflow, case, build profile, build life, agent and last step. The constructor
 * sends every value through the setters, so dates are copied on the way in as well as when read
 * back, and callers never share a Date with the object. Two derived strings are worked out at call
 * time: the elapsed time since the start, and the build life id with a placeholder for null.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

public class ActiveJobDetail implements Serializable {
    
    /**
     * stepName is stored through setLastStepName, and every other argument goes to the setter with
     * its own name.
     */
    public ActiveJobDetail(Long jobTraceId, Date jobTraceStartDate, Date jobTraceEndDate,
            Long buildProfileId, Long buildLifeId,
            Long projectId, Long workflowId, Long workflowCaseId,
            String projectName, String workflowName,
            String jobName, String agentName, String stepName,
            JobStatusEnum jobStatus) {
        setJobTraceId(jobTraceId);
        setJobTraceStartDate(jobTraceStartDate);
        setJobTraceEndDate(jobTraceEndDate);
        setBuildProfileId(buildProfileId);
        setBuildLifeId(buildLifeId);
        setProjectId(projectId);
        setWorkflowId(workflowId);
        setWorkflowCaseId(workflowCaseId);
        setProjectName(projectName);
        setWorkflowName(workflowName);
        setJobName(jobName);
        setAgentName(agentName);
        setLastStepName(stepName);
        setJobStatus(jobStatus);
    }
    
    private Long jobTraceId;
    public void setJobTraceId(Long jobTraceId) {
        this.jobTraceId = jobTraceId;
    }
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    private Date jobTraceEndDate;
    public void setJobTraceEndDate(Date jobTraceEndDate) {
        // Stores a clone, so later changes to the caller's Date do not alter this record; null
        // stays null.
        this.jobTraceEndDate = jobTraceEndDate == null ? null : (Date)jobTraceEndDate.clone();
    }
    public Date getJobTraceEndDate() {
        // Returns a clone for the same reason, so a caller cannot shift the stored time by
        // changing the result.
        return jobTraceEndDate == null ? null : (Date)jobTraceEndDate.clone();
    }
    
    private Date jobTraceStartDate;
    public void setJobTraceStartDate(Date jobTraceStartDate) {
        this.jobTraceStartDate = jobTraceStartDate == null ? null : (Date)jobTraceStartDate.clone();
    }
    public Date getJobTraceStartDate() {
        return jobTraceStartDate == null ? null : (Date)jobTraceStartDate.clone();
    }

    /**
     * calculated duration from jobTraceStartDate until now, or "N/A" if there is no start date
     */
    public String getDurationStr() {
        String result = "";
        
        // Elapsed time runs from the start up to the moment of the call, so the text grows with
        // each call and is never stored; with no start date it is the literal N/A.
        if (this.getJobTraceStartDate() != null) {
            
            // Duration gets a fresh copy of the start date and a new Date holding the current
            // time, and its text comes from Duration.toString.
            Duration duration = new Duration(this.getJobTraceStartDate(), new Date());
            result = duration.toString();
        }
        else {
            result = "N/A";
        }
        
        return result;
    }
    
    private Long buildProfileId;
    public void setBuildProfileId(Long buildProfileId) {
        this.buildProfileId = buildProfileId;
    }
    public Long getBuildProfileId() {
        return buildProfileId;
    }
    
    private Long projectId;
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
    public Long getProjectId() {
        return projectId;
    }
    
    private String projectName;
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public String getProjectName() {
        return projectName;
    }
    
    private String workflowName;
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
    public String getWorkflowName() {
        return workflowName;
    }
    
    private Long buildLifeId;
    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
    /**
     * return the Build Life ID
     * @return the Build Life ID, or null if no Build Life is associated with the Build Profile
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }
    /**
     * return the same value as getBuildLifeId, except that a null value is converted to the string "none"
     * @return see description
     */
    public String getBuildLifeIdStr() {
        // Starts from the placeholder and replaces it only when an id is set: 42 gives "42", and
        // null gives "none".
        String result = "none";
        if (this.buildLifeId != null) {
            result = this.buildLifeId.toString();
        }
        return result;
    }
    
    /**
     * Filled from the constructor's stepName argument.
     */
    private String lastStepName;
    public void setLastStepName(String lastStepName) {
        this.lastStepName = lastStepName;
    }
    public String getLastStepName() {
        return lastStepName;
    }

    private Long workflowId;
    public Long getWorkflowId() {
        return workflowId;
    }
    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    private Long workflowCaseId;
    public Long getWorkflowCaseId() {
        return workflowCaseId;
    }
    public void setWorkflowCaseId(Long workflowCaseId) {
        this.workflowCaseId = workflowCaseId;
    }

    private String jobName;
    public String getJobName() {
        return jobName;
    }
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    private String agentName;
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }
    public String getAgentName() {
        return this.agentName;
    }
    
    private JobStatusEnum jobStatus;
    /**
     * @return the jobStatus
     */
    public JobStatusEnum getJobStatus() {
        return jobStatus;
    }
    /**
     * @param jobStatus the jobStatus to set
     */
    public void setJobStatus(JobStatusEnum jobStatus) {
        this.jobStatus = jobStatus;
    }
    
}
