/*
 * Runs a ChangeTrend's doPreInitialize on a new thread, in a unit of work opened for a given user,
 * and waits up to a timeout. The worker records completion and any Throwable in volatile fields,
 * which the waiting thread reads after the join. A recorded failure is rethrown as an
 * ExecutionException. A worker that has not completed is interrupted and reported as timed out.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.concurrent.ExecutionException;

/**
 * Preinitializes a {@link ChangeTrend} outside
 * of the current unit of work and outside of the current thread.
 * 
 */
class ChangeTrendPreInitializer {
    private ChangeTrend trend;
    private User user;

    /**
     * Volatile, because these fields are written by the worker thread and read by the thread that
     * called execute().
     */
    private volatile boolean threadCompleted;
    private volatile Throwable threadException;

    public ChangeTrendPreInitializer(ChangeTrend trend, User user) {
        setTrend(trend);
        setUser(user);
    }

    public boolean execute(final long timeout) throws ExecutionException, InterruptedException {
        Thread thread = preInitializeInNewThreadAndWait(timeout);
        // Read after the join returns: still false means the join ended because the timeout
        // elapsed.
        boolean timedOut = !isThreadCompleted();

        Throwable exception = getThreadException();
        if (exception != null) {
            throw new ExecutionException(exception);
        }

        // The worker keeps running after this interrupt until one of ChangeTrend's interrupt
        // checks ends it.
        if (timedOut) {
            thread.interrupt();
        }

        return timedOut;
    }

    protected Thread preInitializeInNewThreadAndWait(long timeout) throws InterruptedException {
        Thread thread = new Thread("ChangeTrendPreInitializeOperation (buildlife "
                + getBuildLifeId() + ")") {
            @Override
            public void run() {
                preInitialize();
            }
        };
        thread.start();
        // A timeout of 0 makes join wait until the worker ends.
        thread.join(timeout);
        return thread;
    }

    protected Long getBuildLifeId() {
        return getTrend().getFirst().getId();
    }

    /**
     * The unit of work is bound to this thread and closed even if doPreInitialize throws. Every
     * Throwable is captured rather than lost on the worker thread.
     */
    protected void preInitialize() {
        try {
            UnitOfWork uow = newUnitOfWork();
            try {
                uow.bindThread();
                getTrend().doPreInitialize();
            }
            finally {
                uow.close();
            }
        }
        catch (Throwable e) {
            setThreadException(e);
        }
        finally {
            // Set last in a finally block, so completion is recorded whether the build succeeded
            // or failed.
            setThreadCompleted(true);
        }
    }

    protected UnitOfWork newUnitOfWork() {
        return UnitOfWork.create(getUser());
    }

    protected Throwable getThreadException() {
        return this.threadException;
    }

    protected void setThreadException(Throwable exception) {
        this.threadException = exception;
    }

    protected ChangeTrend getTrend() {
        return this.trend;
    }

    protected void setTrend(ChangeTrend trend) {
        this.trend = trend;
    }

    protected User getUser() {
        return this.user;
    }

    protected void setUser(User user) {
        this.user = user;
    }

    protected boolean isThreadCompleted() {
        return this.threadCompleted;
    }

    protected void setThreadCompleted(boolean completed) {
        this.threadCompleted = completed;
    }
}
