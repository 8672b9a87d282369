/*
 * Receives notifications when jobs start and when they end.
 */
package com.torrotix.anthill3.services.jobs;

public interface JobEventListener {
    public void handleJobStartedEvent(JobEvent jobEvt);
    public void handleJobEndedEvent(JobEvent jobEvt);
}
