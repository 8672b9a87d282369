/*
 * A Bug subtype for Tracker issues that adds only its own type; it passes every value to Bug.
 */
package com.torrotix.bugdriver3.tracker;

import com.torrotix.bugdriver3.Bug;

/**
 * A Tracker issue.
 */
public class TrackerIssue extends Bug {

    private static final long serialVersionUID = 1L;

    public TrackerIssue(String id, String name, String type, String status, String description) {
        super(id, name, type, status, description);
    }
}
