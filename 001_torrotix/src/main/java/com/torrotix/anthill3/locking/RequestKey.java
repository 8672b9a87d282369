package com.torrotix.anthill3.locking;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The handle of an issued request. It is the future of the granted locks, and lets the request's
 * priority be changed or the request be cancelled while it waits.
 *
 * @param <L> the kind of lock granted
 */
public class RequestKey<L extends GrantedLock> implements Future<List<L>> {
    private final AbstractLockManager<L, ?, ?, ?> manager;
    private final MultiLockRequest<L> request;
    private final long sequence;
    private volatile RequestPriority priority;

    // guarded by this
    private boolean done;
    private boolean cancelled;
    private List<L> locks;
    private Throwable failure;

    RequestKey(AbstractLockManager<L, ?, ?, ?> manager, MultiLockRequest<L> request, long sequence) {
        this.manager = manager;
        this.request = request;
        this.sequence = sequence;
        this.priority = request.getPriority();
    }

    public MultiLockRequest<L> getRequest() {
        return request;
    }

    long getSequence() {
        return sequence;
    }

    public RequestPriority getPriority() {
        return priority;
    }

    /**
     * Moves a waiting request to a new place in the queue.
     */
    public void setPriority(RequestPriority priority) {
        this.priority = priority;
        manager.priorityChanged();
    }

    /**
     * Withdraws the request if it is still waiting; it is then never granted.
     *
     * @return true if the request was waiting
     */
    public boolean cancel() {
        return manager.cancel(this);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Waits for the granted locks.
     *
     * @throws CancellationException if the request was cancelled
     * @throws ExecutionException if the request failed
     */
    public synchronized List<L> get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        return result();
    }

    public synchronized List<L> get(long timeout, TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private List<L> result() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException("Lock request cancelled");
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return locks;
    }

    synchronized void granted(List<L> locks) {
        this.locks = locks;
        done = true;
        notifyAll();
    }

    synchronized void failed(Throwable failure) {
        this.failure = failure;
        done = true;
        notifyAll();
    }

    synchronized void cancelled() {
        cancelled = true;
        done = true;
        notifyAll();
    }

    @Override
    public String toString() {
        return "RequestKey[" + request.getData() + ", " + priority + "]";
    }
}
