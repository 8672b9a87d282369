/*
 * Listener that keeps the server's job bookkeeping current when a job ends. Under the server's
 * lock it removes the job from the queued and running collections and removes its trace id from
 * the running-id set. For jobs that belong to a job graph, it then hands follow-up work to the
 * server's executor.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;

class JobEndedEventListener
implements EventListener 
{
    private final JobServiceServer jobService;
    
    private JobEndedEventListener(JobServiceServer jobService) {
        this.jobService = jobService;
    }
    
    @Override
    public void handleEvent(EventObject event) {
        // remove the job from the queued and running list
        if (event instanceof JobEndedEvent) {
            JobEndedEvent jobEndedEvent = (JobEndedEvent)event;

            // Locking on the server keeps the three collections consistent with the started-event
            // listener, which takes the same lock.
            synchronized (this.jobService) {
                this.jobService.queuedJobs.remove(jobEndedEvent.getJob());
                this.jobService.runningJobs.remove(jobEndedEvent.getJob());
                this.jobService.runningJobIds.remove(jobEndedEvent.getJob().getJobTrace().getId());
            }

            Job job = jobEndedEvent.getJob();
            JobRequest request = job.getRequest();
            
            if (request.getJobGraph() != null) {
                // Runs on the executor, after the lock is released, so graph processing does not
                // hold the server's monitor or block this handler.
                JobGraphJobEndEventRunnable runnable = new JobGraphJobEndEventRunnable(jobEndedEvent);
                this.jobService.executorService.execute(runnable);
            }
        }
    }
    
    @Override
    public Class<JobEndedEvent> getEventClass() {
        // Only JobEndedEvent is subscribed to; the instanceof check still guards handleEvent
        // against other events.
        return JobEndedEvent.class;
    }
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }
}
