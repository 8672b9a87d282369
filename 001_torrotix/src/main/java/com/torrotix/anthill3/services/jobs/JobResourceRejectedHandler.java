/*
 * Callback run when resource acquisition is rejected; it reports the failure for this job to the
 * server, passing along the cause's text.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.commons.util.concurrent.deferred.Rejected;

class JobResourceRejectedHandler implements Rejected {
    final Job job;
    final JobServiceServer server;
    
    JobResourceRejectedHandler(JobServiceServer server, Job job) {
        this.server = server;
        this.job = job;
    }
    
    @Override
    public void run(Throwable cause) {
        // Only the string form of the cause is passed on, so its stack trace is dropped; cause
        // must be non-null.
        server.resourceAcquireFailure(job, cause.toString());
    }
}
