/*
 * Wraps a Rejected callback so that it runs with a UnitOfWork and the job's logging context open.
 * It creates a system-user UnitOfWork only when the thread has none, and closes only what it
 * opened itself.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.concurrent.deferred.Rejected;
import com.torrotix.commons.util.logging.LoggingContext;

/**
 * Runs a Rejected callback within a UnitOfWork and the logging context of its job.
 */
class RejectedWrapper
        implements Rejected {
    private final Job job;
    private final Rejected inner;
    
    public RejectedWrapper(Job job, Rejected inner) {
        this.inner = inner;
        this.job = job;
    }
    
    @Override
    public void run(Throwable cause) {
        LoggingContext logContext = null;
        UnitOfWork createdUoW = null;
        try {
            if (!UnitOfWork.hasCurrent()) {
                createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
            }
            logContext = LoggingContext.open(job.getJobTrace());
            inner.run(cause);
        } catch (PersistenceException e) {
            JobServiceServer.$LOG.warn("Failed to create a UnitOfWork before lock failure: " + e.toString(), e);
        } finally {
            // Resources are closed in reverse order of opening; a UnitOfWork that already existed
            // is left for its owner to close.
            if (logContext != null) {
                logContext.close();
            }
            if (createdUoW != null) {
                createdUoW.close();
            }
        }
    }
}
