package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

/**
 * A codestation project file: which project it describes (a codestation project by id or name,
 * or an AnthillPro workflow by ids or names), what it publishes and what it depends on.
 */
public class Project implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected Long projectId;
    protected String workflow;
    protected Long workflowId;
    protected Long profileId;
    protected Deliverables deliverables;
    protected Dependencies dependencies = new Dependencies();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long value) {
        this.projectId = value;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String value) {
        this.workflow = value;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long value) {
        this.workflowId = value;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long value) {
        this.profileId = value;
    }

    public Deliverables getDeliverables() {
        return deliverables;
    }

    public void setDeliverables(Deliverables value) {
        this.deliverables = value;
    }

    /**
     * @return the dependencies; never null, empty when the file declares none
     */
    public Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Dependencies value) {
        this.dependencies = value;
    }
}
