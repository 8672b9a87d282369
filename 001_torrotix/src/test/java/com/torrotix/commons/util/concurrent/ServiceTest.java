/*
 * Drives the Service lifecycle through TwoThreadService, whose two ServiceThread workers sleep
 * until interrupted and share an ActionCountDownLatch of 2 whose action calls completeStop. start
 * runs acquireResources, and stop runs beginStop, which interrupts both workers. The tests expect
 * that, after a stop or a failed start, releaseResources has run exactly once and the shutdown
 * latch passed to the constructor has been counted down. A failed start is simulated by stopping
 * worker a and throwing before b is started.
 */
package com.torrotix.commons.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ServiceTest {

    /** Two worker threads that run until interrupted; the service stops when both have ended. */
    static class TwoThreadService extends Service {
        /**
         * Counts releaseResources calls; both tests expect 1, even after two stop calls or a
         * failed start.
         */
        final AtomicInteger released = new AtomicInteger();
        /**
         * Each worker counts this down on entering doRun, so awaiting it proves both threads are
         * running.
         */
        final CountDownLatch running = new CountDownLatch(2);
        final Exception startFailure;
        /**
         * volatile so the workers assigned in acquireResources are seen by every thread that reads
         * these fields.
         */
        volatile Thread a;
        volatile Thread b;

        TwoThreadService(CountDownLatch shutdownLatch, Exception startFailure) {
            super(shutdownLatch);
            this.startFailure = startFailure;
        }

        @Override
        protected void acquireResources() throws Exception {
            // The action runs once the count reaches zero, which happens after both workers have
            // counted the latch down on ending.
            CountDownLatch threadsDone = new ActionCountDownLatch(2, new Runnable() {
                public void run() {
                    completeStop();
                }
            });
            a = new Worker(threadsDone);
            b = new Worker(threadsDone);
            a.start();
            if (startFailure != null) {
                // a is interrupted and joined before the exception is thrown, so no worker is left
                // running after a failed start, and b never starts.
                interrupt(a);
                join(a);
                throw startFailure;
            }
            b.start();
        }

        @Override
        protected void beginStop() {
            interrupt(a);
            interrupt(b);
        }

        @Override
        protected void releaseResources() {
            released.incrementAndGet();
        }

        class Worker extends ServiceThread {
            Worker(CountDownLatch latch) {
                super("worker", latch);
            }

            @Override
            protected void doRun() throws Exception {
                // Counted down before the sleep loop, so the test knows the thread has entered
                // doRun.
                running.countDown();
                while (true) {
                    // Only an interrupt ends this loop, through the InterruptedException thrown
                    // out of sleep.
                    Thread.sleep(10000);
                }
            }
        }
    }

    @Test
    public void stopEndsThreadsThenReleasesOnce() throws Exception {
        CountDownLatch shutdown = new CountDownLatch(1);
        TwoThreadService service = new TwoThreadService(shutdown, null);
        service.start();
        assertTrue(service.running.await(5, TimeUnit.SECONDS));
        assertFalse(service.isStopped());

        service.stop();
        // A second stop must not release resources again; released is still expected to be 1.
        service.stop();
        assertTrue("shutdown latch counted down", shutdown.await(5, TimeUnit.SECONDS));
        // a worker counts the latch down as its last step, just before its thread ends
        service.a.join(5000);
        service.b.join(5000);
        // The joins confirm that both worker threads have ended, not merely counted the latch
        // down.
        assertFalse(service.a.isAlive() || service.b.isAlive());
        assertEquals(1, service.released.get());
        assertTrue(service.isStopped());

        try {
            // A service that has stopped cannot be started again.
            service.start();
            fail("a service starts only once");
        }
        catch (IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void failedStartReleasesAndCountsDown() throws Exception {
        CountDownLatch shutdown = new CountDownLatch(1);
        Exception failure = new Exception("bind failed");
        TwoThreadService service = new TwoThreadService(shutdown, failure);
        try {
            service.start();
            fail("start must throw");
        }
        catch (Exception e) {
            // start rethrows the exact exception thrown by acquireResources.
            assertSame(failure, e);
        }
        // Even a failed start counts the shutdown latch down and releases once, so threads waiting
        // on the latch are not left blocked.
        assertEquals(0, shutdown.getCount());
        assertEquals(1, service.released.get());
    }
}
