package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.concurrent.deferred.Resolved;
import com.torrotix.commons.util.logging.LoggingContext;

import org.apache.commons.lang3.Validate;

/**
 * Runs a Resolved callback within a UnitOfWork and the logging context of its job.
 */
class ResolvedWrapper<T>
        implements Resolved<T> {
    private final Job job;
    private final Resolved<T> inner;
    
    public ResolvedWrapper(Job job, Resolved<T> inner) {
        // Checked at construction, so a null job or callback fails here and not later when the
        // callback fires.
        Validate.notNull(job, "job can not be null");
        Validate.notNull(inner, "inner Resolved can not be null");
        this.job = job;
        this.inner = inner;
    }
    
    @Override
    public void run(T result) {
        
        LoggingContext logContext = null;
        UnitOfWork createdUoW = null;
        try {
            // A UnitOfWork is created only when none is current, and only one created here is
            // closed in the finally block.
            if (!UnitOfWork.hasCurrent()) {
                createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
            }
            logContext = LoggingContext.open(job.getJobTrace());
            inner.run(result);
        } catch (PersistenceException e) {
            // If creating the UnitOfWork or opening the logging context fails, the wrapped
            // callback never runs. The job is told its wait failed, so it does not stay queued.
            JobServiceServer.$LOG.warn("Failed to create a UnitOfWork before lock success: " + e.toString(), e);
            job.failureWaitingForLock(null, e);
        } finally {
            // Closed in reverse order of opening: the logging context first, then the UnitOfWork.
            if (logContext != null) {
                logContext.close();
            }
            if (createdUoW != null) {
                createdUoW.close();
            }
        }
    }
}
