package com.torrotix.codestation2.server;

import java.io.Serializable;

/**
 * Asks for the ProjectInfo of a project: a codestation project when no workflow is given,
 * otherwise an AnthillPro workflow. A life id or stamp pattern asks for a build life of it.
 */
public class ProjectInfoRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String projectName;
    private Long projectId;
    private String workflowName;
    private Long workflowId;
    private Long lifeId;
    private String stampPattern;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getLifeId() {
        return lifeId;
    }

    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    public String getStampPattern() {
        return stampPattern;
    }

    public void setStampPattern(String stampPattern) {
        this.stampPattern = stampPattern;
    }
}
