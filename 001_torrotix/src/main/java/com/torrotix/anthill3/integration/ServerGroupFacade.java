/*
 * Pairs an id with a display name in a serializable JavaBean; both are plain strings, null until
 * set, and the setters accept any value without validation.
 */
package com.torrotix.anthill3.integration;

/**
 * An environment (server group) a workflow can run in.
 */
public class ServerGroupFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public ServerGroupFacade() {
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
}
