package com.torrotix.anthill3.domain.currentactivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A workflow case that is running, with its jobs.
 */
public class ActiveWorkflow implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private NameColor status;
    private List<ActiveJob> jobs = new ArrayList<ActiveJob>();

    ActiveWorkflow(long id, NameColor status) {
        this.id = id;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public NameColor getStatus() {
        return status;
    }

    /**
     * Adds a job in the order given.
     */
    void add(ActiveJob job) {
        jobs.add(job);
    }

    /**
     * @return the jobs, read-only, in the order added
     */
    public List<ActiveJob> getJobs() {
        return Collections.unmodifiableList(jobs);
    }
}
