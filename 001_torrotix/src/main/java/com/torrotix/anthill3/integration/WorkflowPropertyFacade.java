/*
 * Holds a workflow property's name, value and description as a serializable JavaBean, all null
 * until their setters run.
 */
package com.torrotix.anthill3.integration;

/**
 * A property of a workflow.
 */
public class WorkflowPropertyFacade implements java.io.Serializable {

    /**
     * Fixed serial version; Java serialization checks it on reading, so it must change when the
     * fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String description;

    public WorkflowPropertyFacade() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
