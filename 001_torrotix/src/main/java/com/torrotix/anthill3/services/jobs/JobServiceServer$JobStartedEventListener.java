/*
 * Listener that moves a started job from the server's queued collection into its running
 * collection and records the job's trace id as running.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

class JobStartedEventListener
implements EventListener 
{
    private final JobServiceServer jobService;
    
    private JobStartedEventListener(JobServiceServer jobService) {
        this.jobService = jobService;
    }
    
    @Override
    public void handleEvent(EventObject event) {
        if (event instanceof JobStartedEvent) {
            JobStartedEvent jobStartedEvent = (JobStartedEvent)event;
            // Uses the same server lock as the ended-event listener, so the updates for a start
            // and for an end are never interleaved.
            synchronized (this.jobService) {
                this.jobService.queuedJobs.remove(jobStartedEvent.getJob());
                this.jobService.runningJobs.add(jobStartedEvent.getJob());
                // The id is read from the job's trace, the same key the ended-event listener
                // removes.
                this.jobService.runningJobIds.add(jobStartedEvent.getJob().getJobTrace().getId());
            }
        }
    }
    
    @Override
    public Class<JobStartedEvent> getEventClass() {
        return JobStartedEvent.class;
    }
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
