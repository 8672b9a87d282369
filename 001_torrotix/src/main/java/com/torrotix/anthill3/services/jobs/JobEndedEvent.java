/*
 * Event signalling that a job has finished, with the job as its source.
 */
package com.torrotix.anthill3.services.jobs;

public class JobEndedEvent extends JobEvent {
    private static final long serialVersionUID = 1L;

    public JobEndedEvent(Job job) {
        super(job);
    }

}
