package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

/**
 * Names an AnthillPro project workflow in a project file: by profile id, by workflow id, or by
 * project and workflow name.
 */
public class AnthillProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Long profileId;
    protected Long workflowId;
    protected String name;
    protected String workflow;

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long value) {
        this.profileId = value;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long value) {
        this.workflowId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String value) {
        this.workflow = value;
    }
}
