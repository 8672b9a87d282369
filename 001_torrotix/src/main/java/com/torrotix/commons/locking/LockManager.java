package com.torrotix.commons.locking;

import java.util.List;

/**
 * Grants locks on {@link Resource}s to {@link LockAcquirer}s. Requests that cannot be granted at
 * once wait, and are served by priority as resources become free.
 */
public abstract class LockManager {

    /**
     * Drops every waiting request of the acquirer. Locks it already holds are kept.
     */
    public abstract void abortAcquirerWaitingForLocks(LockAcquirer acquirer);

    /**
     * Waits until the request is granted.
     *
     * @throws InterruptedException if the thread is interrupted or the request aborted
     */
    public abstract Lock acquireLock(LockAcquirer acquirer, ResourceRequest request)
    throws InterruptedException;

    /**
     * Queues the request for the callback's acquirer and returns at once; the callback is told
     * the outcome.
     */
    public abstract void acquireLock(LockCallback callback, ResourceRequest request);

    /**
     * Waits at most the given number of seconds for the request.
     *
     * @return the lock, or null if it was not granted in time
     */
    public abstract Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, Long timeout)
    throws InterruptedException;

    /**
     * Waits at most the given number of seconds for the request.
     *
     * @return the lock, or null if it was not granted in time
     */
    public Lock tryAcquireLock(LockAcquirer acquirer, ResourceRequest request, long timeout)
    throws InterruptedException {
        return tryAcquireLock(acquirer, request, Long.valueOf(timeout));
    }

    /**
     * Queues the request for at most the given number of seconds; the callback is told the lock
     * or the time-out.
     */
    public abstract void tryAcquireLock(LockCallback callback, ResourceRequest request, Long timeout);

    public abstract List<LockHolder> getAllLockHolders();

    public abstract List<Lock> getAllLocks();

    public abstract List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer);

    public abstract List<Lock> getAllLocksForLockHolder(LockHolder holder);

    public abstract List<Lock> getAllLocksForResource(Resource resource);

    public abstract List<Lock> getAllLocksForResourceType(ResourceType type);

    public abstract LockManagerHandle getHandle();

    public abstract int getNumberOfLocksOnResource(Resource resource);

    public abstract boolean isAvailable(Resource resource, boolean exclusive);

    public abstract boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);

    /**
     * Resources may have become lockable (for example an agent came online): waiting requests
     * are looked at again.
     */
    public abstract void notifyNewResourcesAvailable();

    /**
     * Acquirer priorities may have changed: waiting requests are ordered again.
     */
    public abstract void notifyAcquirerPriorityChanged();

    protected abstract void releaseLock(Lock lock);

    protected abstract void releaseResource(Lock lock, Resource resource);

    /**
     * Takes a resource out of a lock object, for managers outside this package.
     *
     * @return whether the lock held the resource
     */
    protected static boolean removeResource(Lock lock, Resource resource) {
        return lock.removeResource(resource);
    }
}
