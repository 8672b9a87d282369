/*
 * Carries one name and value pair as a serializable JavaBean; both start null, and the setters
 * store whatever they are given, including null or empty strings.
 */
package com.torrotix.anthill3.integration;

/**
 * A property of a project.
 */
public class ProjectPropertyFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public ProjectPropertyFacade() {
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
}
