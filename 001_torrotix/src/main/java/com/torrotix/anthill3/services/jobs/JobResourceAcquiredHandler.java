/*
 * Callback run when a job's lockable resources are granted. It logs how many resources the grant
 * holds, then asks the server to acquire an agent for the job while the job's LookupContext is
 * bound to the current thread.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.lock.AbstractResourceGrant;
import com.torrotix.commons.util.concurrent.deferred.Resolved;

import java.util.List;

class JobResourceAcquiredHandler implements Resolved<AbstractResourceGrant> {
    final LookupContext context;
    final Job job;
    final JobServiceServer server;
    
    JobResourceAcquiredHandler(JobServiceServer server, LookupContext context, Job job) {
        this.server = server;
        this.context = context;
        this.job = job;
    }
    
    public void run(AbstractResourceGrant result) {
        List<?> res = result.getAllLockableResources();
        
        if (JobServiceServer.log.isDebugEnabled()) {
            JobServiceServer.log.debug("Successfully acquired " + res.size() + " resources");
        }
        
        // A null context skips both the binding and the unbinding.
        if (context != null) {
            LookupContext.bind(context);
        }
        try {
            server.agentAcquire(job);
        } finally {
            if (context != null) {
                LookupContext.unbind();
            }
        }
    }
}
