/*
 * Holds a serializable record that locates a report artifact produced by a job: project id, job
 * trace id, workflow name, workflow case id, agent name and artifact name. The copy constructor
 * copies every field except the artifact name. A base summary can then be copied once per artifact
 * and named with setArtifactName. getArtifactUrl joins the project id, job trace id and artifact
 * name into a relative path.
 */
package com.torrotix.anthill3.dashboard;

import java.io.Serializable;

public class ReportSummary implements Serializable {
    
    
    public static final String DELIMITER = " | ";
    
    /**
     * Not set by either constructor; stays null until setArtifactName is called.
     */
    private String artifactName = null;
    private Long projectId = null;
    private Long jobTraceId = null;
    private String workflowName = null;
    private Long workflowCaseId = null;
    private String agentName = null;
    
    
    public ReportSummary(Long projectId,
            Long jobTraceId,
            String workflowName,
            Long workflowCaseId,
            String agentName) {
        
        this.projectId = projectId;
        this.jobTraceId = jobTraceId;
        this.workflowName = workflowName;
        this.workflowCaseId = workflowCaseId;
        this.agentName = agentName;
        
    }
    
    /**
     * Copies all context fields from the given summary but leaves artifactName null.
     */
    public ReportSummary(ReportSummary summary) {
        this.projectId = summary.getProjectId();
        this.jobTraceId = summary.getJobTraceId();
        this.workflowName = summary.getWorkflowName();
        this.workflowCaseId = summary.getWorkflowCaseId();
        this.agentName = summary.getAgentName();
    }
    
    
    public void setArtifactName(String artifactName) {
        this.artifactName = artifactName;
    }
    
    
    public String getArtifactName() {
        return artifactName;
    }
    
    
    /**
     * For example, project 5, job trace 77 and artifact "junit.xml" give
     * "/jobs/artifacts/5/77/junit.xml". A null part appears as "null" in the path.
     */
    public String getArtifactUrl() {
        return "/jobs/artifacts/"
            + projectId
            + "/"
            + jobTraceId
            + "/"
            + artifactName;
    }
    
    
    public Long getJobTraceId() {
        return jobTraceId;
    }
    
    
    public Long getProjectId() {
        return projectId ;
    }
    
    
    public String getWorkflowName() {
        return workflowName;
    }
    
    
    public Long getWorkflowCaseId() {
        return workflowCaseId;
    }
    
    
    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }
    
    public String getAgentName() {
        return agentName;
    }
    
    
    /**
     * Lists the artifact name first, then the context fields in declaration order, each separated
     * by DELIMITER.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        buf.append(artifactName);
        buf.append(DELIMITER);
        buf.append(projectId);
        buf.append(DELIMITER);
        buf.append(jobTraceId);
        buf.append(DELIMITER);
        buf.append(workflowName);
        buf.append(DELIMITER);
        buf.append(workflowCaseId);
        buf.append(DELIMITER);
        buf.append(agentName);
        
        return buf.toString();
    }
    
    
}
