/*
 * Holds one result that is settled once, as a value, a cause or a cancellation, and hands it to
 * blocking readers through get and to callbacks through then and fail. The state and both callback
 * lists are guarded by the instance lock. Settling moves the matching list out under the lock,
 * wakes the threads waiting in get, and then runs the callbacks after the lock is released. A
 * callback added after settling runs at once if its kind matches and is dropped otherwise.
 * Cancelling drops both lists and runs nothing.
 */
package com.torrotix.commons.util.concurrent.deferred;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * The plain Deferred. Callbacks run on the thread that settles it, in the order they were added;
 * an exception from a callback is logged and does not stop the others.
 */
public class BasicDeferred<T> implements Deferred<T> {

    private static final Logger log = Logger.getLogger(BasicDeferred.class);

    /**
     * PENDING is the only state that can change; the other three are final once set.
     */
    private enum State {
        PENDING, RESOLVED, REJECTED, CANCELLED
    }

    private State state = State.PENDING;
    /**
     * Written at most once, under the lock, when the state leaves PENDING. Only one of value and
     * cause is ever set.
     */
    private T value;
    private Throwable cause;
    /**
     * Filled only while PENDING; settling hands the list to the settling thread and installs a
     * fresh empty one.
     */
    private List<Resolved<? super T>> resolvedCallbacks = new ArrayList<Resolved<? super T>>();
    private List<Rejected> rejectedCallbacks = new ArrayList<Rejected>();

    public BasicDeferred() {
    }

    //--------------------------------------------------------------------------
    // Deferred
    //--------------------------------------------------------------------------

    public Deferred<T> then(Resolved<? super T> callback) {
        // A null callback is rejected here rather than when it would later be run by the settling
        // thread.
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        T result;
        // Reading the state and adding to the list must be one step under the lock, so that a
        // concurrent setResolved either sees the new callback or has already stored the value that
        // is read here.
        synchronized (this) {
            if (state == State.PENDING) {
                resolvedCallbacks.add(callback);
                return this;
            }
            if (state != State.RESOLVED) {
                return this;
            }
            result = value;
        }
        // Runs outside the lock, so a callback that blocks or calls back into this Deferred cannot
        // hold up other threads.
        callback.run(result);
        return this;
    }

    public Deferred<T> fail(Rejected callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        Throwable failure;
        synchronized (this) {
            if (state == State.PENDING) {
                rejectedCallbacks.add(callback);
                return this;
            }
            // A resolved or cancelled Deferred never runs fail-callbacks; the callback is
            // discarded and nothing is reported.
            if (state != State.REJECTED) {
                return this;
            }
            failure = cause;
        }
        callback.run(failure);
        return this;
    }

    public boolean resolve(T value) {
        return setResolved(value);
    }

    public boolean reject(Throwable cause) {
        return setRejected(cause);
    }

    //--------------------------------------------------------------------------
    // Future
    //--------------------------------------------------------------------------

    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored, because no thread runs on behalf of this Deferred.
        // Cancelling succeeds only while pending.
        return setCancelled();
    }

    public synchronized boolean isCancelled() {
        return state == State.CANCELLED;
    }

    /**
     * True for RESOLVED, REJECTED and CANCELLED alike.
     */
    public synchronized boolean isDone() {
        return state != State.PENDING;
    }

    public synchronized T get()
    throws InterruptedException, ExecutionException {
        // The loop guards against spurious wakeups; the settling methods call notifyAll under the
        // same lock.
        while (state == State.PENDING) {
            wait();
        }
        return report();
    }

    public synchronized T get(long timeout, TimeUnit unit)
    throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so waking early does not extend the total wait. For example,
        // a 2 second timeout that wakes after 1.5 s waits only the remaining 0.5 s.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (state == State.PENDING) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return report();
    }

    /**
     * Called only after the state has left PENDING, so the default branch is reached only for
     * CANCELLED.
     */
    private T report()
    throws ExecutionException {
        switch (state) {
            case RESOLVED:
                return value;
            case REJECTED:
                throw new ExecutionException(cause);
            default:
                throw new CancellationException();
        }
    }

    //--------------------------------------------------------------------------
    // settling
    //--------------------------------------------------------------------------

    /**
     * Resolves and runs the then-callbacks; false if already settled.
     */
    protected boolean setResolved(T value) {
        List<Resolved<? super T>> callbacks;
        synchronized (this) {
            if (state != State.PENDING) {
                return false;
            }
            state = State.RESOLVED;
            this.value = value;
            // The list is taken and replaced under the lock and iterated after the lock is
            // released. A callback added later runs directly in then instead of joining this list.
            callbacks = resolvedCallbacks;
            clearCallbacks();
            notifyAll();
        }
        // Each callback is wrapped on its own, so one that throws is logged and the ones after it
        // still run, in the order they were added.
        for (Resolved<? super T> callback : callbacks) {
            try {
                callback.run(value);
            }
            catch (RuntimeException e) {
                log.error("Resolved callback failed: " + e.toString(), e);
            }
        }
        return true;
    }

    /**
     * Rejects and runs the fail-callbacks; false if already settled.
     */
    protected boolean setRejected(Throwable cause) {
        List<Rejected> callbacks;
        synchronized (this) {
            if (state != State.PENDING) {
                return false;
            }
            state = State.REJECTED;
            this.cause = cause;
            callbacks = rejectedCallbacks;
            clearCallbacks();
            notifyAll();
        }
        for (Rejected callback : callbacks) {
            try {
                callback.run(cause);
            }
            catch (RuntimeException e) {
                log.error("Rejected callback failed: " + e.toString(), e);
            }
        }
        return true;
    }

    /**
     * Cancels, dropping all callbacks; false if already settled.
     */
    protected synchronized boolean setCancelled() {
        if (state != State.PENDING) {
            return false;
        }
        state = State.CANCELLED;
        clearCallbacks();
        notifyAll();
        return true;
    }

    /**
     * Fresh lists are assigned instead of calling clear(), because the old list is still being
     * iterated outside the lock by setResolved or setRejected.
     */
    private void clearCallbacks() {
        resolvedCallbacks = new ArrayList<Resolved<? super T>>(0);
        rejectedCallbacks = new ArrayList<Rejected>(0);
    }
}
