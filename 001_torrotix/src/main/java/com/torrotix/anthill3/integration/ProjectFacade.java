/*
 * Holds a project's id, name and description as a serializable JavaBean: a no-argument constructor
 * plus a getter and setter per field, with every field null until set and no checks on stored
 * values.
 */
package com.torrotix.anthill3.integration;

/**
 * A project as the Dashboard service reports it.
 */
public class ProjectFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;

    public ProjectFacade() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
