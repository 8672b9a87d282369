package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

/**
 * Names a codestation project in a project file, by id or by name.
 */
public class CodestationProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Long projectId;
    protected String name;

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long value) {
        this.projectId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
