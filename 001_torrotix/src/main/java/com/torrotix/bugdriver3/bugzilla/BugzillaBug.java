/*
 * Holds the summary fields BugzillaGetBugDetailsCommand reads for one bug, plus a comment list
 * that is filled after construction.
 */
package com.torrotix.bugdriver3.bugzilla;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Bugzilla bug with its comments.
 */
public class BugzillaBug implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String priority;
    private final String status;
    /**
     * The list starts empty and getComments returns it as is, so callers add to it directly.
     */
    private final List<BugzillaBugComment> comments = new ArrayList<BugzillaBugComment>();

    public BugzillaBug(String id, String name, String priority, String status) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPriority() {
        return priority;
    }

    public String getStatus() {
        return status;
    }

    public List<BugzillaBugComment> getComments() {
        return comments;
    }
}
