package com.torrotix.bugdriver3.tracker;

import java.io.Serializable;

/**
 * A Tracker issue.
 */
public class TrackerIssue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String type;
    private final String status;
    private final String description;

    public TrackerIssue(String id, String name, String type, String status, String description) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
