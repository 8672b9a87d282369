package com.torrotix.bugdriver3.tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The issues a details query found, as the result of the command.
 */
public class TrackerIssuesWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TrackerIssue> trackerIssues;

    public TrackerIssuesWrapper(List<TrackerIssue> trackerIssues) {
        this.trackerIssues = new ArrayList<TrackerIssue>(trackerIssues);
    }

    public List<TrackerIssue> getTrackerIssues() {
        return trackerIssues;
    }
}
