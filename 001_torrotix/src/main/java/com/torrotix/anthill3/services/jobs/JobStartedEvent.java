/*
 * Event wrapping the Job it concerns; JobStartedEventListener reacts to it by moving that job from
 * the server's queued jobs to its running jobs.
 */
package com.torrotix.anthill3.services.jobs;

public class JobStartedEvent
extends JobEvent {

    // .................................................................................................................
    // Constructors
    // .................................................................................................................
    
    public JobStartedEvent(Job job) {
        super(job);
    }
    
    
    // .................................................................................................................
    // Class Fields
    // .................................................................................................................
    
    private static final long serialVersionUID = 1L;
    }
