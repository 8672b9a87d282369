/*
 * Serializable bean that holds a build request's id, status, workflow id and build life id, all as
 * strings. The Dashboard stub maps it with the Axis bean serializer, so it keeps a public
 * no-argument constructor and a getter and setter for each property.
 */
package com.torrotix.anthill3.integration;

/**
 * A build request the Dashboard service made or looked up.
 */
public class BuildRequestFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String status;
    private String workflowId;
    private String buildLifeId;

    public BuildRequestFacade() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(String buildLifeId) {
        this.buildLifeId = buildLifeId;
    }
}
