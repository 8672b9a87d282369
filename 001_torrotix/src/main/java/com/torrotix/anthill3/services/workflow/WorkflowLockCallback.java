/*
 * Adapts lock-service callbacks to a WorkflowRunner. The runner's workflow case is supplied as the
 * lock acquirer, and a granted lock is passed on to the runner. Each of the four other outcomes
 * (time-out, deadlock, abort, inactivity) ends in the runner's abort.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;

class WorkflowLockCallback implements LockCallback {
    private WorkflowRunner runner;
    
    /**
     * CTOR
     * 
     * @param runner Runner.
     */
    WorkflowLockCallback(WorkflowRunner runner) {
        this.runner = runner;
    }
    
    /**
     * Get the runner
     *
     * @return WorkflowRunner
     */
    protected WorkflowRunner getRunner() {
        return runner;
    }
    
    /**
     * The workflow case, not the runner, is what asks for the lock.
     */
    public LockAcquirer getAcquirer() {
        return getRunner().getWorkflowCase();
    }

    public void lockAcquired(Lock lock) {
        getRunner().lockAcquired(lock);
    }
    
    public void timeOut() {
        getRunner().abort();
    }
    
    public void deadlock() {
        getRunner().abort();
    }
    
    public void abort() {
        getRunner().abort();
    }
    
    public void inactive() {
        getRunner().abort();
    }

}
