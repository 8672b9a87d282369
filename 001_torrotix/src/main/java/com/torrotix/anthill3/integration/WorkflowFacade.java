/*
 * Describes a workflow and the project it belongs to as a serializable JavaBean; the project
 * appears both as an id and as a name, stored independently.
 */
package com.torrotix.anthill3.integration;

/**
 * A workflow as the Dashboard service reports it.
 */
public class WorkflowFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Set separately from projectName, so nothing here keeps the two pointing at the same project;
     * a caller filling one should fill the other.
     */
    private String projectId;
    private String projectName;

    public WorkflowFacade() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
