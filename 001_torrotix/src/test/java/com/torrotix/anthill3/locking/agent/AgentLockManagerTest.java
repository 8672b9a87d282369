/*
 * Checks how AgentLockManager queues requests for an agent that allows one permit. A second
 * request waits while a first holds the permit, the higher priority of two waiters is served
 * first, and a cancelled request is never granted. Before each test, job-1 takes the only permit
 * and keeps it as held; waiters report through a Recorder, and each test releases held to let the
 * queue move.
 */
package com.torrotix.anthill3.locking.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.MultiLockRequest;
import com.torrotix.anthill3.locking.RequestCancelledException;
import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.RequestPriority.BasePriority;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The queueing rules of the agent lock manager every job goes through, on an agent that runs one
 * job at a time.
 */
public class AgentLockManagerTest {

    /**
     * Records what the manager tells it.
     */
    private static class Recorder implements AgentLockRequestCallback {
        /**
         * A blocking queue lets the test wait, with a timeout, for a callback that arrives on
         * another thread; a grant records only the first lock of its list.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public void success(List<AgentGrantedLock> locks) {
            events.add(locks.get(0));
        }

        public void failure(MultiLockRequest<AgentGrantedLock> request, Throwable throwable) {
            events.add(throwable);
        }
    }

    private final Lockable agent = new Lockable(7L, "agent-7");
    private AgentLockManager manager;
    private AgentGrantedLock held;

    @Before
    public void holdAgent() throws Exception {
        manager = new AgentLockManager(2, null);
        manager.addOrUpdateAgent(agent, AgentLockConfig.builder().maxPermits(1).throughput(10).build());
        // job-1's request has no recorder, so its lock is taken from the returned key, waiting up
        // to five seconds.
        held = manager.request(request("job-1", BasePriority.NORMAL, null)).get(5, TimeUnit.SECONDS).get(0);
    }

    @After
    public void stop() throws InterruptedException {
        manager.shutdown();
    }

    private AgentMultiLockRequest request(Object acquirer, BasePriority priority, Recorder recorder) {
        // Every request asks for one permit of agent-7 under the name work; only the acquirer,
        // base priority and recorder differ.
        return new StaticAgentMultiLockRequest(acquirer, RequestPriority.create(priority, 0L), recorder,
                new AgentLockRequest[] { new AgentLockRequest(agent, 1, new String[] { "work" }) });
    }

    @Test
    public void heldLockBlocksUntilReleasedThenCallbackFires() throws InterruptedException {
        Recorder recorder = new Recorder();
        manager.request(request("job-2", BasePriority.NORMAL, recorder));

        // Nothing arriving within 300 ms is taken to mean that job-2 is still queued behind job-1.
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));

        held.release();

        AgentGrantedLock lock = (AgentGrantedLock) recorder.events.poll(5, TimeUnit.SECONDS);
        assertEquals("job-2", lock.getAcquirer());
        // One permit is in use, now by job-2, which matches the agent's maximum of one.
        assertEquals(1, manager.getLockStateView().get(agent).getPermits());
    }

    @Test
    public void higherPriorityIsServedFirst() throws InterruptedException {
        Recorder low = new Recorder();
        Recorder high = new Recorder();
        // LOW is queued before HIGH, so the grant order comes from priority, not from arrival.
        manager.request(request("job-low", BasePriority.LOW, low));
        manager.request(request("job-high", BasePriority.HIGH, high));

        held.release();

        AgentGrantedLock lock = (AgentGrantedLock) high.events.poll(5, TimeUnit.SECONDS);
        assertEquals("job-high", lock.getAcquirer());
        // job-high never releases, so job-low stays queued.
        assertNull(low.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cancelledRequestIsNeverGranted() throws InterruptedException {
        Recorder recorder = new Recorder();
        RequestKey<AgentGrantedLock> key = manager.request(request("job-2", BasePriority.NORMAL, recorder));

        assertTrue(key.cancel());
        assertTrue(recorder.events.poll(5, TimeUnit.SECONDS) instanceof RequestCancelledException);

        held.release();

        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        // After job-1's release, no one holds a permit and job-2 has an empty lock list.
        assertEquals(0, manager.getLockStateView().get(agent).getPermits());
        assertTrue(manager.getLocksByAcquirerView().get("job-2").isEmpty());
    }
}
