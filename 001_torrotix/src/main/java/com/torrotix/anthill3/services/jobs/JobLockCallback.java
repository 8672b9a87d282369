package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.locking.MultiLockRequest;
import com.torrotix.anthill3.locking.RequestCancelledException;
import com.torrotix.anthill3.locking.agent.AgentGrantedLock;
import com.torrotix.anthill3.locking.agent.AgentLockRequestCallback;
import com.torrotix.anthill3.locking.agent.AgentMultiLockRequest;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.Check;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Used to listen for responses from the LockService.
 */
class JobLockCallback implements AgentLockRequestCallback {
    private static final Logger log = Logger.getLogger(JobLockCallback.class);
    
    private final Job job;
    
    
    JobLockCallback(Job job) {
        this.job = job;
    }

    /**
     * Only the first granted lock reaches the job; an empty list throws. A unit of work is opened
     * as the system user only when none is current. Only that one is closed, and it is never
     * committed.
     */
    public void success(List<AgentGrantedLock> locks) {
        Check.nonNull(locks, "grantedLock");
        UnitOfWork createdUoW = null;
        try {
            if (!UnitOfWork.hasCurrent()) {
                createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
            }

            AgentGrantedLock lock = locks.get(0);
            job.lockAcquired(lock);
        }
        catch(PersistenceException e) {
            // A PersistenceException is logged and the job is told its wait failed, so it is not
            // left waiting for a lock it already holds.
            log.warn("Failed to create a UnitOfWork before lock success: " + e.toString(), e);
            job.failureWaitingForLock(null, e);
            return;
        }
        finally {
            if (createdUoW != null) {
                createdUoW.close();
            }
        }
    }
    
    public void failure(MultiLockRequest<AgentGrantedLock> request, Throwable throwable) {
        Check.nonNull(request, "request");
        Check.nonNull(throwable, "throwable");
        UnitOfWork createdUoW = null;
        try {
            if (!UnitOfWork.hasCurrent()) {
                createdUoW = UnitOfWork.create(UserFactory.getSystemUser());
            }

            // if this was cancelled before it got granted, abort the job's wait for the lock
            if (throwable instanceof RequestCancelledException) {
                // The request must be an AgentMultiLockRequest; any other type throws
                // ClassCastException.
                job.abortWaitingForLock((AgentMultiLockRequest)request);
            }
            else {
                // otherwise (this is in error) the job is done
                job.failureWaitingForLock((AgentMultiLockRequest)request, throwable);
            }
        }
        catch(PersistenceException e) {
            log.warn("Failed to create a UnitOfWork before lock failure: " + e.toString(), e);
            job.failureWaitingForLock((AgentMultiLockRequest)request, e);
        }
        finally {
            if (createdUoW != null) {
                createdUoW.close();
            }
        }
    }
}
