package com.torrotix.command.test.mqc;

import java.io.Serializable;

/**
 * The last run of a test of a Quality Center test set.
 */
public class Run implements Serializable {

    private static final long serialVersionUID = -4071390208339722013L;

    private final String status;
    private final String duration;

    /**
     * @param status the run status as Quality Center gives it (Passed, Failed, No Run, N/A,
     *        Not Completed)
     * @param duration the run's duration in seconds, as text
     */
    public Run(String status, String duration) {
        this.status = status;
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isPassed() {
        return "Passed".equalsIgnoreCase(status);
    }

    public boolean isFailed() {
        return "Failed".equalsIgnoreCase(status);
    }

    public boolean isNoRun() {
        return "No Run".equalsIgnoreCase(status);
    }

    public boolean isNotAvailable() {
        return "N/A".equalsIgnoreCase(status);
    }

    public boolean isNotCompleted() {
        return "Not Completed".equalsIgnoreCase(status);
    }
}
