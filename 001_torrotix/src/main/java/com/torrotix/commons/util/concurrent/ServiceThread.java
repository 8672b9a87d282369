package com.torrotix.commons.util.concurrent;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A thread that runs doRun once and counts its shutdown latch down when doRun ends, however it
 * ends. An interruption ends it quietly; any other exception is logged.
 */
public abstract class ServiceThread extends Thread {

    private final CountDownLatch shutdownLatch;

    protected ServiceThread(String name, CountDownLatch shutdownLatch) {
        super(name);
        if (shutdownLatch == null) {
            throw new NullPointerException("shutdownLatch");
        }
        this.shutdownLatch = shutdownLatch;
    }

    @Override
    public final void run() {
        try {
            doRun();
        }
        catch (InterruptedException e) {
            getLogger().debug(getName() + " interrupted");
        }
        catch (Throwable t) {
            getLogger().error(getName() + " failed: " + t.toString(), t);
        }
        finally {
            shutdownLatch.countDown();
        }
    }

    /**
     * The work of the thread. It should return soon after the thread is interrupted.
     */
    protected abstract void doRun()
    throws Exception;

    protected Logger getLogger() {
        return Logger.getLogger(getClass());
    }
}
