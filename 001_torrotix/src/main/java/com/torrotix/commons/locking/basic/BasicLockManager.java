/*
 * Callers enqueue a Waiter under this object's monitor, then either block in await or, for
 * callback requests, return at once. Every enqueue, release, abort or priority change sets
 * evaluationNeeded and wakes the worker. The worker sorts the queue and grants what choose finds
 * free by writing a Lock to the persistence manager. It also times out expired waiters and queues
 * results in notifications, which it runs after leaving the monitor. Availability is always read
 * from the persistence manager, so a grant early in a pass blocks later waiters in that same pass.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockCallback;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceRequest;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A lock manager that keeps its locks in a {@link LockPersistenceManager}. Waiting requests are
 * served by one worker thread, started by {@link #start()}, in order of acquirer priority (higher
 * first), then ordering time, then arrival. A request that cannot be granted reserves its
 * resources, so requests behind it cannot take them first. Callbacks run on the worker thread
 * after each pass, outside the manager's monitor.
 */
public class BasicLockManager extends LockManager {
    private static final Logger log = Logger.getLogger(BasicLockManager.class);

    /**
     * A waiter's outcome stays null until it is set to one of these; await and the callbacks
     * branch on it.
     */
    private enum Outcome { GRANTED, TIMED_OUT, ABORTED }

    /**
     * A request that has not been granted yet.
     */
    private static class Waiter {
        /**
         * Arrival number from the manager's counter; it is the last tie-breaker in ORDER, keeping
         * equal requests first-come-first-served.
         */
        final long sequence;
        final LockAcquirer acquirer;
        final ResourceRequest request;
        final LockCallback callback;
        /**
         * Taken at construction and passed with the completion time to logAcquisition on a grant.
         */
        final long created = System.currentTimeMillis();
        /**
         * Epoch milliseconds after which an ungranted request times out; Long.MAX_VALUE for the
         * blocking and callback acquireLock calls, so those never time out.
         */
        final long deadline;
        /**
         * Cached copy of the acquirer's priority, so sorting never calls into acquirer code; it is
         * refreshed only when notifyAcquirerPriorityChanged has been called.
         */
        int priority;
        /**
         * Counts the evaluation passes that looked at this request, including the one that granted
         * it.
         */
        int attempts;
        /**
         * Null while waiting; once set, the waiter is out of the queue and await may return.
         */
        Outcome outcome;
        Lock lock;

        Waiter(long sequence, LockAcquirer acquirer, ResourceRequest request, LockCallback callback,
                long deadline) {
            this.sequence = sequence;
            this.acquirer = acquirer;
            this.request = request;
            this.callback = callback;
            this.deadline = deadline;
        }
    }

    /**
     * Higher priority first, then earlier ordering time, then lower sequence. Values are compared
     * rather than subtracted, so very large times cannot overflow the result.
     */
    private static final Comparator<Waiter> ORDER = new Comparator<Waiter>() {
        public int compare(Waiter a, Waiter b) {
            if (a.priority != b.priority) {
                return a.priority > b.priority ? -1 : 1;
            }
            long ta = a.request.getOrderingTime();
            long tb = b.request.getOrderingTime();
            if (ta != tb) {
                return ta < tb ? -1 : 1;
            }
            return a.sequence < b.sequence ? -1 : (a.sequence == b.sequence ? 0 : 1);
        }
    };

    /**
     * Handle that points straight at this manager within the same JVM.
     */
    private static class BasicLockManagerHandle implements LockManagerHandle {
        private static final long serialVersionUID = 1L;

        /**
         * Transient, so a deserialized copy of this handle returns null from getLockManager.
         */
        private final transient LockManager manager;

        BasicLockManagerHandle(LockManager manager) {
            this.manager = manager;
        }

        public LockManager getLockManager() {
            return manager;
        }
    }

    private final LockPersistenceManager persistenceManager;
    private final LockManagerHandle handle = new BasicLockManagerHandle(this);

    // guarded by this
    private final List<Waiter> waiters = new ArrayList<Waiter>();
    /**
     * Result callbacks and acquisition logs queued by finish and run by the worker outside the
     * monitor, so callback code never runs while the manager is locked.
     */
    private final List<Runnable> notifications = new ArrayList<Runnable>();
    private long sequence;
    /**
     * Set by requestEvaluation and cleared by the worker when it starts a pass. A change that
     * arrives during a pass sets it again, so another pass follows.
     */
    private boolean evaluationNeeded;
    private boolean prioritiesChanged;
    private boolean running;
    private Thread worker;

    public BasicLockManager(LockPersistenceManager lockPersistenceManager) {
        this.persistenceManager = lockPersistenceManager;
    }

    /**
     * Starts the worker thread that grants waiting requests.
     */
    public synchronized void start() {
        // A second start while a worker exists does nothing. evaluationNeeded is set so requests
        // queued before start are handled on the first pass.
        if (worker == null) {
            running = true;
            evaluationNeeded = true;
            worker = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, getClass().getSimpleName());
            // Daemon thread, so it does not keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Stops the worker thread. Waiting requests stay queued and granted locks stay held.
     */
    public void shutdown() throws InterruptedException {
        Thread stopping;
        synchronized (this) {
            running = false;
            stopping = worker;
            // Clearing worker lets a later start create a new thread. notifyAll wakes the worker,
            // which sees running false and returns, and also wakes callers blocked in await; their
            // outcome is still null, so they go back to waiting.
            worker = null;
            notifyAll();
        }
        // Joining is skipped when shutdown runs on the worker itself, for example from a callback,
        // because a thread joining itself would never return.
        if (stopping != null && stopping != Thread.currentThread()) {
            stopping.join();
        }
    }

    /**
     * Called on the worker thread before each pass over the waiting requests.
     */
    protected void preRequestProcessing() {
    }

    /**
     * Called on the worker thread after each pass over the waiting requests.
     */
    protected void postRequestProcessing() {
    }

    @Override
    public LockManagerHandle getHandle() {
        return handle;
    }

    //--------------------------------------------------------------------------
    // Requests
    //--------------------------------------------------------------------------

    @Override
    public Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
    throws InterruptedException {
        // Blocks until granted or aborted. An abort surfaces as InterruptedException from await.
        return await(enqueue(acquirer, request, null, Long.MAX_VALUE));
    }

    @Override
    public void acquireLock(LockCallback callback, ResourceRequest request) {
        // Returns at once; the result arrives through the callback, run on the worker thread.
        enqueue(callback.getAcquirer(), request, callback, Long.MAX_VALUE);
    }

    @Override
    public Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeout)
    throws InterruptedException {
        // Blocks until granted, aborted or past the deadline. A timeout returns null, since await
        // returns waiter.lock, which finish left null.
        return await(enqueue(acquirer, request, null, deadline(timeout)));
    }

    @Override
    public void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeout) {
        enqueue(callback.getAcquirer(), request, callback, deadline(timeout));
    }

    @Override
    public void abortAcquirerWaitingForLocks(LockAcquirer acquirer) {
        synchronized (this) {
            // Removes every queued request of the acquirer, not just the first one. Blocking
            // callers then throw from await, and callbacks get abort.
            for (Iterator<Waiter> itr = waiters.iterator(); itr.hasNext();) {
                Waiter waiter = itr.next();
                if (waiter.acquirer.equals(acquirer)) {
                    itr.remove();
                    finish(waiter, Outcome.ABORTED, null);
                }
            }
            // Wakes the blocked callers and the worker, which runs the queued abort callbacks even
            // though nothing new can be granted.
            requestEvaluation();
        }
    }

    @Override
    public void notifyNewResourcesAvailable() {
        requestEvaluation();
    }

    @Override
    public synchronized void notifyAcquirerPriorityChanged() {
        // The flag makes the worker reread every waiter's priority before its next sort.
        prioritiesChanged = true;
        requestEvaluation();
    }

    @Override
    protected void releaseLock(Lock lock) {
        synchronized (this) {
            // The caller's Lock may be a different object from the stored one, so the stored
            // instance is looked up by equals. If none is found, nothing is stored and only a pass
            // is triggered.
            Lock stored = findStoredLock(lock);
            if (stored != null) {
                persistenceManager.lockReleased(stored);
            }
            requestEvaluation();
        }
    }

    @Override
    protected void releaseResource(Lock lock, Resource resource) {
        synchronized (this) {
            Lock stored = findStoredLock(lock);
            // When the caller holds a separate copy, or nothing is stored, the resource is also
            // removed from the caller's object so it matches.
            if (stored != lock) {
                removeResource(lock, resource);
            }
            // The persistence manager is told only when removeResource reports a change. A lock
            // left with no resources is released entirely.
            if (stored != null && removeResource(stored, resource)) {
                persistenceManager.resourceReleased(stored, resource);
                if (stored.getResources().isEmpty()) {
                    persistenceManager.lockReleased(stored);
                }
            }
            requestEvaluation();
        }
    }

    //--------------------------------------------------------------------------
    // Queries
    //--------------------------------------------------------------------------

    @Override
    public List<LockHolder> getAllLockHolders() {
        // Queries go straight to the persistence manager without taking this manager's monitor.
        return persistenceManager.getAllLockHolders();
    }

    @Override
    public List<Lock> getAllLocks() {
        return persistenceManager.getAllLocks();
    }

    @Override
    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        return persistenceManager.getAllLocksForLockAcquirer(acquirer);
    }

    @Override
    public List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        return persistenceManager.getAllLocksForLockHolder(holder);
    }

    @Override
    public List<Lock> getAllLocksForResource(Resource resource) {
        return persistenceManager.getAllLocksForResource(resource);
    }

    @Override
    public List<Lock> getAllLocksForResourceType(ResourceType type) {
        return persistenceManager.getAllLocksForResourceType(type);
    }

    @Override
    public int getNumberOfLocksOnResource(Resource resource) {
        return persistenceManager.getNumberOfLocksOnResource(resource);
    }

    @Override
    public boolean isAvailable(Resource resource, boolean exclusive) {
        return persistenceManager.isAvailable(resource, exclusive);
    }

    @Override
    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        return persistenceManager.isResourceAcquired(acquirer, resource);
    }

    //--------------------------------------------------------------------------
    // Internals
    //--------------------------------------------------------------------------

    private static long deadline(Long timeoutSeconds) {
        // A null or negative timeout becomes 0, so the deadline is now and the request times out
        // in its first pass unless it can be granted then. A timeout of 5 gives now + 5000 ms.
        long seconds = timeoutSeconds == null ? 0L : Math.max(0L, timeoutSeconds.longValue());
        return System.currentTimeMillis() + seconds * 1000L;
    }

    private Waiter enqueue(LockAcquirer acquirer, ResourceRequest request, LockCallback callback,
            long deadline) {
        // The priority is read before taking the monitor, so acquirer code does not run while the
        // manager is locked.
        int priority = acquirer.getAcquirePriority();
        synchronized (this) {
            // sequence++ under the monitor gives each waiter a distinct, increasing number.
            Waiter waiter = new Waiter(sequence++, acquirer, request, callback, deadline);
            waiter.priority = priority;
            waiters.add(waiter);
            requestEvaluation();
            return waiter;
        }
    }

    private Lock await(Waiter waiter) throws InterruptedException {
        synchronized (this) {
            try {
                // wait releases the monitor, so the worker can grant in the meantime; the loop
                // also guards against spurious and unrelated wake-ups.
                while (waiter.outcome == null) {
                    wait();
                }
            }
            catch (InterruptedException e) {
                // Interrupted while still waiting: the request is withdrawn and the worker is
                // woken so resources this request reserved can go to others.
                if (waiter.outcome == null) {
                    waiters.remove(waiter);
                    requestEvaluation();
                    throw e;
                }
                // granted at the same moment: keep the lock and the interrupt
                Thread.currentThread().interrupt();
            }
            // An abort from abortAcquirerWaitingForLocks, or a failed store in evaluate, is
            // reported to blocking callers as an interrupt.
            if (waiter.outcome == Outcome.ABORTED) {
                throw new InterruptedException("Lock request aborted");
            }
            return waiter.lock;
        }
    }

    private synchronized void requestEvaluation() {
        evaluationNeeded = true;
        // notifyAll, not notify, because both the worker and any callers blocked in await wait on
        // this same monitor.
        notifyAll();
    }

    /**
     * Marks the waiter done and queues its callback, if any. Caller holds this monitor.
     */
    private void finish(final Waiter waiter, final Outcome outcome, final Lock lock) {
        waiter.outcome = outcome;
        waiter.lock = lock;
        if (outcome == Outcome.GRANTED) {
            // The completion time is captured now, while attempts is read only when the runnable
            // runs; the waiter is already out of the queue by then, so attempts no longer changes.
            final long completed = System.currentTimeMillis();
            notifications.add(new Runnable() {
                public void run() {
                    waiter.acquirer.logAcquisition(waiter.created, completed, waiter.attempts);
                }
            });
        }
        if (waiter.callback != null) {
            notifications.add(new Runnable() {
                public void run() {
                    if (outcome == Outcome.GRANTED) {
                        waiter.callback.lockAcquired(lock);
                    }
                    else if (outcome == Outcome.TIMED_OUT) {
                        waiter.callback.timeOut();
                    }
                    else {
                        waiter.callback.abort();
                    }
                }
            });
        }
    }

    private void work() {
        while (true) {
            boolean refreshPriorities;
            synchronized (this) {
                // Sleeps only while running, with no pass requested and nothing to deliver. The
                // sleep is bounded by the earliest waiter deadline, so expired requests get timed
                // out even if nothing else happens.
                while (running && !evaluationNeeded && notifications.isEmpty()) {
                    long next = Long.MAX_VALUE;
                    for (Waiter waiter : waiters) {
                        next = Math.min(next, waiter.deadline);
                    }
                    long now = System.currentTimeMillis();
                    // A deadline already reached ends the wait at once. The pass that follows
                    // removes that waiter, either granted or timed out, so this cannot spin.
                    if (next <= now) {
                        break;
                    }
                    try {
                        if (next == Long.MAX_VALUE) {
                            wait();
                        }
                        else {
                            wait(next - now);
                        }
                    }
                    catch (InterruptedException e) {
                        // Interrupting the worker ends it; waiters and undelivered notifications
                        // stay queued.
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                evaluationNeeded = false;
                // The flag is copied and cleared under the monitor, so a priority change arriving
                // during the pass sets it again for the next one.
                refreshPriorities = prioritiesChanged;
                prioritiesChanged = false;
            }

            preRequestProcessing();
            try {
                if (refreshPriorities) {
                    refreshPriorities();
                }
                evaluate();
            }
            catch (Throwable t) {
                log.error("Failure processing lock requests: " + t, t);
            }
            finally {
                postRequestProcessing();
            }

            List<Runnable> toRun;
            synchronized (this) {
                // The queue is copied and cleared under the monitor, then run outside it, so
                // callbacks may call back into the manager, such as releasing a lock, without
                // deadlock.
                toRun = new ArrayList<Runnable>(notifications);
                notifications.clear();
            }
            for (Runnable runnable : toRun) {
                try {
                    runnable.run();
                }
                catch (Throwable t) {
                    log.error("Failure notifying lock requester: " + t, t);
                }
            }
        }
    }

    private void refreshPriorities() {
        List<Waiter> copy;
        synchronized (this) {
            copy = new ArrayList<Waiter>(waiters);
        }
        // getAcquirePriority is called outside the monitor; only the write of the cached priority
        // is locked.
        for (Waiter waiter : copy) {
            int priority = waiter.acquirer.getAcquirePriority();
            synchronized (this) {
                waiter.priority = priority;
            }
        }
    }

    /**
     * One pass over the waiting requests, in order.
     */
    private synchronized void evaluate() {
        long now = System.currentTimeMillis();
        // The list is sorted in place each pass, so priority or ordering-time changes take effect
        // at once.
        Collections.sort(waiters, ORDER);
        // Resources of higher-ordered requests that could not be granted this pass. Example: A
        // wants R1 and R2 exclusively while R1 is held; A reserves both, so B, which wants only
        // the free R2, also waits.
        Set<Resource> reserved = new HashSet<Resource>();
        for (Iterator<Waiter> itr = waiters.iterator(); itr.hasNext();) {
            Waiter waiter = itr.next();
            waiter.attempts++;
            Map<Resource, Boolean> chosen = choose(waiter.request, reserved);
            if (chosen != null) {
                itr.remove();
                try {
                    // grant writes to the persistence manager at once, so the choose calls for
                    // later waiters in this pass already see the new lock.
                    finish(waiter, Outcome.GRANTED, grant(waiter, chosen));
                }
                catch (RuntimeException e) {
                    log.error("Failed to store lock for " + waiter.acquirer + ": " + e, e);
                    // A store failure drops the request as aborted rather than leaving it queued
                    // to fail again on every pass.
                    finish(waiter, Outcome.ABORTED, null);
                }
            }
            else if (waiter.deadline <= now) {
                itr.remove();
                finish(waiter, Outcome.TIMED_OUT, null);
            }
            else {
                reserve(waiter.request, reserved);
            }
        }
        // Wakes callers blocked in await whose waiters were just finished.
        notifyAll();
    }

    /**
     * @return the resources to lock for the request, each with whether it is locked exclusively,
     *         or null if the request cannot be granted now
     */
    private Map<Resource, Boolean> choose(ResourceRequest request, Set<Resource> reserved) {
        Map<Resource, Boolean> chosen = new LinkedHashMap<Resource, Boolean>();
        // Composite: sub-requests are tried in list order until enough succeed. A sub-request
        // whose resources overlap ones already chosen is skipped, so a lock never lists a resource
        // twice.
        if (request.isComposite()) {
            List<? extends ResourceRequest> subRequests = request.getRequests();
            int needed = count(request.getNumberToLock(), subRequests.size());
            int satisfied = 0;
            for (ResourceRequest subRequest : subRequests) {
                if (satisfied == needed) {
                    break;
                }
                // Sub-requests see the same reserved set and the same persisted state; a failed
                // sub-request does not stop the loop.
                Map<Resource, Boolean> part = choose(subRequest, reserved);
                if (part != null && Collections.disjoint(part.keySet(), chosen.keySet())) {
                    chosen.putAll(part);
                    satisfied++;
                }
            }
            return satisfied == needed ? chosen : null;
        }

        List<? extends Resource> resources = request.getResources();
        int needed = count(request.getNumberToLock(), resources.size());
        for (Resource resource : resources) {
            if (chosen.size() == needed) {
                break;
            }
            // A resource qualifies only if it is active, not reserved by an earlier waiter this
            // pass, and free in the requested mode. Resources are taken in list order until needed
            // is reached.
            if (resource.isActive() && !reserved.contains(resource)
                    && persistenceManager.isAvailable(resource, request.isExclusive())) {
                chosen.put(resource, request.isExclusive());
            }
        }
        return chosen.size() == needed ? chosen : null;
    }

    private static int count(int numberToLock, int size) {
        // Zero, negative or too large means all. With 3 candidates, count(0, 3) and count(5, 3)
        // give 3, while count(2, 3) gives 2.
        return (numberToLock < 1 || numberToLock > size) ? size : numberToLock;
    }

    private static void reserve(ResourceRequest request, Set<Resource> reserved) {
        // Reserves every resource the request names, not only the ones it would have needed, and
        // recurses through composite sub-requests.
        reserved.addAll(request.getResources());
        if (request.isComposite()) {
            for (ResourceRequest subRequest : request.getRequests()) {
                reserve(subRequest, reserved);
            }
        }
    }

    private Lock grant(Waiter waiter, Map<Resource, Boolean> chosen) {
        List<Resource> resources = new ArrayList<Resource>(chosen.keySet());
        List<Resource> exclusive = new ArrayList<Resource>();
        for (Map.Entry<Resource, Boolean> entry : chosen.entrySet()) {
            if (entry.getValue()) {
                exclusive.add(entry.getKey());
            }
        }
        // The id is left null for the persistence manager to assign in lockAcquired.
        Lock lock = new Lock(null, holderFor(waiter.acquirer), resources, exclusive, getHandle());
        persistenceManager.lockAcquired(lock);
        return lock;
    }

    /**
     * Every lock of one acquirer gets the same holder.
     */
    private LockHolder holderFor(LockAcquirer acquirer) {
        // Reuses the holder of the acquirer's first stored lock, otherwise makes a new holder with
        // a random UUID as its id.
        List<Lock> held = persistenceManager.getAllLocksForLockAcquirer(acquirer);
        if (!held.isEmpty()) {
            return held.get(0).getHolder();
        }
        return new LockHolder(UUID.randomUUID().toString(), acquirer);
    }

    private Lock findStoredLock(Lock lock) {
        // Linear scan by equals over a snapshot of all stored locks; returns the stored instance,
        // which may be a different object from the one passed in.
        for (Lock stored : persistenceManager.getAllLocks()) {
            if (stored.equals(lock)) {
                return stored;
            }
        }
        return null;
    }
}
