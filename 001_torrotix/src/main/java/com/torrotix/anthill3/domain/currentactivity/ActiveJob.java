package com.torrotix.anthill3.domain.currentactivity;

import java.io.Serializable;

/**
 * A job that is running or waiting, as shown in the current activity; Assoc attaches it to the
 * build request or workflow it belongs to.
 */
public class ActiveJob implements Serializable {
    private static final long serialVersionUID = 1L;

    private long jobTraceId;
    private String name;
    private NameColor status;

    ActiveJob(long jobTraceId, String name, NameColor status) {
        this.jobTraceId = jobTraceId;
        this.name = name;
        this.status = status;
    }

    public long getJobTraceId() {
        return jobTraceId;
    }

    public String getName() {
        return name;
    }

    public NameColor getStatus() {
        return status;
    }
}
