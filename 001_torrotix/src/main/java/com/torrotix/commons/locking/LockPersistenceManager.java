package com.torrotix.commons.locking;

import java.util.List;

/**
 * Keeps the locks of one {@link LockManager} and answers the manager's questions about them. The
 * manager reports every change through the lockAcquired, lockReleased, resourceAcquired and
 * resourceReleased calls.
 */
public interface LockPersistenceManager {

    /**
     * Loads the stored locks; they belong to the manager behind the handle.
     */
    public void init(LockManagerHandle managerHandle);

    public List<Lock> getAllLocks();

    public List<Lock> getAllLocksForLockHolder(LockHolder holder);

    public List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer);

    public List<Lock> getAllLocksForResource(Resource resource);

    public List<Lock> getAllLocksForResourceType(ResourceType type);

    public List<LockHolder> getAllLockHolders();

    /**
     * Stores a new lock and gives it its id.
     */
    public void lockAcquired(Lock lock);

    public void lockReleased(Lock lock);

    public void resourceAcquired(Lock lock, Resource resource);

    public void resourceReleased(Lock lock, Resource resource);

    /**
     * @return the number of locks on the resource; Integer.MAX_VALUE while one is exclusive
     */
    public int getNumberOfLocksOnResource(Resource resource);

    /**
     * @return whether a lock of the given kind on the resource can be granted now
     */
    public boolean isAvailable(Resource resource, boolean exclusive);

    public boolean isResourceAcquired(LockAcquirer acquirer, Resource resource);
}
