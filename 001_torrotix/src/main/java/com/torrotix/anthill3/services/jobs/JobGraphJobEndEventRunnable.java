/*
 * Passes a job-ended event to the job graph of that job's request, so the graph's end-of-job
 * handling runs on whichever thread executes this task.
 */
package com.torrotix.anthill3.services.jobs;

class JobGraphJobEndEventRunnable implements Runnable {

    private final JobEndedEvent jobEndedEvent;

    JobGraphJobEndEventRunnable(JobEndedEvent jobEndedEvent) {
        this.jobEndedEvent = jobEndedEvent;
    }

    public void run() {
        Job job = jobEndedEvent.getJob();
        JobRequest request = job.getRequest();
        
        // It should never be null, but let's be defensive
        if (request.getJobGraph() != null) {
            request.getJobGraph().handleJobEndedEvent(jobEndedEvent);
        }
    }

}
