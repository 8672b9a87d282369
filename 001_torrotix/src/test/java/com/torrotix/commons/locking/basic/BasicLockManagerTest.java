/*
 * Each test starts a BasicLockManager over a RuntimeLockPersistenceManager, and setUp has holder
 * take a lock on a one-slot resource. The tests then queue further requests with Recorder
 * callbacks and read their event queues. Grants arrive asynchronously, so an empty 300 ms poll
 * stands for "not granted" and a 5 s poll waits for a grant. The cases are a wait until release,
 * priority order, aborting a queued request, and aborting a blocked caller that was holding back a
 * later request on a two-slot pool. shutdown runs after each test.
 */
package com.torrotix.commons.locking.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.lock.ResourceTypes;
import com.torrotix.anthill3.domain.lock.TemporaryResource;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.SimpleResourceRequest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The queueing rules of the lock manager behind the server's resource and Codestation locks.
 */
public class BasicLockManagerTest {

    /**
     * Reports a fixed acquire priority and ignores acquisition timing.
     */
    private static class Acquirer implements LockAcquirer {
        private final int priority;

        Acquirer(int priority) {
            this.priority = priority;
        }

        public int getAcquirePriority() {
            return priority;
        }

        public void logAcquisition(long requestCreation, long requestCompletion, int evaluationAttempts) {
        }
    }

    /**
     * Records what the manager tells it.
     */
    private static class Recorder implements LockCallback {
        /**
         * A blocking queue, so events raised on the manager's threads can be polled with a timeout
         * from the test thread.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        private final LockAcquirer acquirer;

        Recorder(LockAcquirer acquirer) {
            this.acquirer = acquirer;
        }

        public LockAcquirer getAcquirer() {
            return acquirer;
        }

        public void lockAcquired(Lock lock) {
            events.add("acquired");
        }

        public void timeOut() {
            events.add("timeOut");
        }

        public void deadlock() {
            events.add("deadlock");
        }

        public void abort() {
            events.add("abort");
        }

        public void inactive() {
            events.add("inactive");
        }
    }

    /**
     * One-slot resource that setUp's holder takes, so every other request on it has to wait.
     */
    private final Resource resource = new TemporaryResource("env", ResourceTypes.GENERIC, 1);
    private final Acquirer holder = new Acquirer(0);
    private BasicLockManager manager;
    private Lock held;

    @Before
    public void holdResource() throws InterruptedException {
        manager = new BasicLockManager(new RuntimeLockPersistenceManager());
        manager.start();
        // This form takes no callback and returns the Lock once it is granted; it is granted at
        // once because the resource is still free.
        held = manager.acquireLock(holder, new SimpleResourceRequest(0L, resource, true));
    }

    @After
    public void stop() throws InterruptedException {
        manager.shutdown();
    }

    @Test
    public void heldLockBlocksUntilReleasedThenCallbackFires() throws InterruptedException {
        Acquirer waiter = new Acquirer(0);
        Recorder recorder = new Recorder(waiter);
        manager.acquireLock(recorder, new SimpleResourceRequest(1L, resource, false));

        // No event within 300 ms is read as "not granted yet"; a grant would have put "acquired"
        // in the queue.
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(manager.isResourceAcquired(waiter, resource));

        held.release();

        // The release hands the slot to the queued waiter. Its callback fires on a manager thread,
        // hence the longer poll.
        assertEquals("acquired", recorder.events.poll(5, TimeUnit.SECONDS));
        assertTrue(manager.isResourceAcquired(waiter, resource));
        assertFalse(manager.isResourceAcquired(holder, resource));
    }

    @Test
    public void higherPriorityIsServedFirst() throws InterruptedException {
        Recorder low = new Recorder(new Acquirer(-1));
        Recorder high = new Recorder(new Acquirer(1));
        // low is queued before high, yet high must be granted first: priority 1 beats -1 whatever
        // the order of arrival.
        manager.acquireLock(low, new SimpleResourceRequest(1L, resource, true));
        manager.acquireLock(high, new SimpleResourceRequest(2L, resource, true));

        held.release();

        assertEquals("acquired", high.events.poll(5, TimeUnit.SECONDS));
        // The single slot now belongs to high, so low must still be waiting.
        assertNull(low.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void abortedRequestIsNeverGranted() throws InterruptedException {
        Acquirer waiter = new Acquirer(0);
        Recorder recorder = new Recorder(waiter);
        manager.acquireLock(recorder, new SimpleResourceRequest(1L, resource, true));

        // Abort is reported through the callback's abort() while the resource is still held.
        manager.abortAcquirerWaitingForLocks(waiter);
        assertEquals("abort", recorder.events.poll(5, TimeUnit.SECONDS));

        held.release();

        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(manager.isResourceAcquired(waiter, resource));
        // The release leaves the resource free instead of handing it to the aborted request.
        assertTrue(manager.isAvailable(resource, true));
    }

    @Test
    public void abortedBlockingRequestNoLongerHoldsBackLaterRequests() throws InterruptedException {
        final Resource pool = new TemporaryResource("pool", ResourceTypes.GENERIC, 2);
        // holder takes one of pool's two slots with the flag false, leaving one slot free.
        manager.acquireLock(holder, new SimpleResourceRequest(0L, pool, false));
        final Acquirer blocked = new Acquirer(0);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    manager.acquireLock(blocked, new SimpleResourceRequest(1L, pool, true));
                }
                catch (InterruptedException e) {
                    // aborted
                }
            }
        };
        thread.start();
        // Polls until the thread is parked inside acquireLock, so its request is queued before the
        // recorder's request below.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        Recorder recorder = new Recorder(new Acquirer(0));
        // Although a slot is free, this later request is held back behind the blocked request
        // queued before it.
        manager.acquireLock(recorder, new SimpleResourceRequest(2L, pool, false));
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));

        // Aborting the blocked acquirer removes its queued request, so the later request can be
        // granted on the free slot.
        manager.abortAcquirerWaitingForLocks(blocked);

        assertEquals("acquired", recorder.events.poll(5, TimeUnit.SECONDS));
        // A bounded join keeps a thread still stuck in acquireLock from hanging the test run.
        thread.join(5000);
    }
}
