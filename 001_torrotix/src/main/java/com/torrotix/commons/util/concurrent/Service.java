package com.torrotix.commons.util.concurrent;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A service with a start and an asynchronous stop.
 * <p>
 * start acquires the resources (threads, sockets, child services). stop calls beginStop, which
 * only signals the parts of the service to end; when they all have ended, the subclass calls
 * completeStop (usually from an {@link ActionCountDownLatch} the parts count down), which releases
 * the resources and counts down the shutdown latch given at construction. A service that fails to
 * start releases what it acquired and counts its latch down as well.
 */
public abstract class Service {

    private enum State {
        NEW, STARTED, STOPPING, STOPPED
    }

    private final CountDownLatch shutdownLatch;
    private State state = State.NEW;

    protected Service(CountDownLatch shutdownLatch) {
        if (shutdownLatch == null) {
            throw new NullPointerException("shutdownLatch");
        }
        this.shutdownLatch = shutdownLatch;
    }

    //--------------------------------------------------------------------------
    // lifecycle
    //--------------------------------------------------------------------------

    /**
     * Acquires the service's resources. On failure what was acquired is released, the service
     * counts as stopped and the exception is thrown. A service starts at most once.
     */
    public final void start()
    throws Exception {
        synchronized (this) {
            if (state != State.NEW) {
                throw new IllegalStateException("Service already started: " + this);
            }
            state = State.STARTED;
        }
        try {
            acquireResources();
        }
        catch (Exception e) {
            synchronized (this) {
                state = State.STOPPING;
            }
            completeStop();
            throw e;
        }
    }

    /**
     * Starts the service, logging instead of throwing a failure to start.
     */
    public final void init() {
        try {
            start();
        }
        catch (Exception e) {
            getLogger().error("Failed to start " + getClass().getSimpleName() + ": " + e.toString(), e);
        }
    }

    /**
     * Signals the service to stop; returns at once. Stopping a service that is already stopping
     * or stopped does nothing; a service that was never started is stopped directly.
     */
    public final void stop() {
        boolean neverStarted;
        synchronized (this) {
            if (state == State.STOPPING || state == State.STOPPED) {
                return;
            }
            neverStarted = state == State.NEW;
            state = State.STOPPING;
        }
        if (neverStarted) {
            completeStop();
        }
        else {
            beginStop();
        }
    }

    /**
     * Releases the resources and counts the shutdown latch down; only the first call does
     * anything.
     */
    protected final void completeStop() {
        synchronized (this) {
            if (state == State.STOPPED) {
                return;
            }
            state = State.STOPPED;
        }
        try {
            releaseResources();
        }
        catch (RuntimeException e) {
            getLogger().error("Failed to release resources of " + getClass().getSimpleName(), e);
        }
        finally {
            shutdownLatch.countDown();
        }
    }

    public synchronized boolean isStopped() {
        return state == State.STOPPED;
    }

    //--------------------------------------------------------------------------
    // for subclasses
    //--------------------------------------------------------------------------

    protected abstract void acquireResources()
    throws Exception;

    /**
     * Signals the parts of the service to end. It must not wait for them.
     */
    protected abstract void beginStop();

    /**
     * Releases what acquireResources acquired; called once the parts have ended or start failed.
     */
    protected abstract void releaseResources();

    protected Logger getLogger() {
        return Logger.getLogger(getClass());
    }

    /**
     * Stops the service if it is not null.
     */
    protected static void stop(Service service) {
        if (service != null) {
            service.stop();
        }
    }

    /**
     * Interrupts the thread if it is not null.
     */
    protected static void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Waits for the thread to end if it is not null.
     */
    protected static void join(Thread thread)
    throws InterruptedException {
        if (thread != null) {
            thread.join();
        }
    }
}
