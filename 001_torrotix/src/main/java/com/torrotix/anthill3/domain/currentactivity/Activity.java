/*
 * Holds a snapshot of the server's current activity as three lists, each copied once when the
 * object is built and handed out only as read-only views.
 */
package com.torrotix.anthill3.domain.currentactivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The current activity of the server: the build requests being processed, the workflows running
 * and the jobs tied to neither.
 */
public class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ActiveBuildRequest> requests;
    private List<ActiveWorkflow> workflows;
    private List<ActiveJob> miscJobs;

    /**
     * Each collection is copied into a new ArrayList, so later changes to the caller's collections
     * do not show here; a null collection fails with NullPointerException.
     */
    Activity(Collection<ActiveBuildRequest> requests, Collection<ActiveWorkflow> workflows,
            Collection<ActiveJob> miscJobs) {
        this.requests = new ArrayList<ActiveBuildRequest>(requests);
        this.workflows = new ArrayList<ActiveWorkflow>(workflows);
        this.miscJobs = new ArrayList<ActiveJob>(miscJobs);
    }

    public List<ActiveBuildRequest> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    public List<ActiveWorkflow> getWorkflows() {
        return Collections.unmodifiableList(workflows);
    }

    public List<ActiveJob> getMiscJobs() {
        return Collections.unmodifiableList(miscJobs);
    }
}
