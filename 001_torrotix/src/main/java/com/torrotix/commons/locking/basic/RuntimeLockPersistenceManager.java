/*
 * Stores locks in a list guarded by this object's monitor, assigning each a numeric string id when
 * it is acquired. Each query scans that list under the monitor and returns a new list, so callers
 * never see it change under them. Availability comes from counting locks on a resource, where any
 * exclusive holder makes the count Integer.MAX_VALUE.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps locks in memory only, so they last as long as the JVM. Ids are numbered from 1.
 */
public class RuntimeLockPersistenceManager implements LockPersistenceManager {

    /**
     * Kept in acquisition order, so the query results come out in that order too.
     */
    private final List<Lock> lockList = new ArrayList<Lock>();
    private long nextId = 1;

    /**
     * Nothing survives a restart, so there is nothing to load.
     */
    public void init(LockManagerHandle managerHandle) {
    }

    public synchronized List<Lock> getAllLocks() {
        // A copy, so callers can iterate or change it without holding this monitor.
        return new ArrayList<Lock>(lockList);
    }

    public synchronized List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            if (lock.getHolder().equals(holder)) {
                result.add(lock);
            }
        }
        return result;
    }

    public synchronized List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            if (lock.getHolder().getAcquirer().equals(acquirer)) {
                result.add(lock);
            }
        }
        return result;
    }

    public synchronized List<Lock> getAllLocksForResource(Resource resource) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            if (lock.getResources().contains(resource)) {
                result.add(lock);
            }
        }
        return result;
    }

    public synchronized List<Lock> getAllLocksForResourceType(ResourceType type) {
        List<Lock> result = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            for (Resource resource : lock.getResources()) {
                if (resource.getType().equals(type)) {
                    result.add(lock);
                    // The break adds each lock at most once, even when several of its resources
                    // match the type.
                    break;
                }
            }
        }
        return result;
    }

    public synchronized List<LockHolder> getAllLockHolders() {
        // The LinkedHashSet drops holders shared by several locks while keeping the order in which
        // each first appears.
        Set<LockHolder> holders = new LinkedHashSet<LockHolder>();
        for (Lock lock : lockList) {
            holders.add(lock.getHolder());
        }
        return new ArrayList<LockHolder>(holders);
    }

    public synchronized void lockAcquired(Lock lock) {
        // Ids run "1", "2", "3" and so on, and are never reused after a release.
        lock.setId(String.valueOf(nextId++));
        lockList.add(lock);
    }

    public synchronized void lockReleased(Lock lock) {
        // Removal uses equals, so an equal copy of a stored lock also removes it.
        lockList.remove(lock);
    }

    /**
     * The lock object itself carries its resources, so there is nothing more to record.
     */
    public void resourceAcquired(Lock lock, Resource resource) {
    }

    public void resourceReleased(Lock lock, Resource resource) {
    }

    /**
     * An exclusive lock counts as Integer.MAX_VALUE.
     */
    public synchronized int getNumberOfLocksOnResource(Resource resource) {
        int count = 0;
        for (Lock lock : lockList) {
            if (lock.getResources().contains(resource)) {
                if (lock.isExclusive(resource)) {
                    // Returns at the first exclusive lock. Two shared locks on a resource give 2;
                    // any exclusive one gives Integer.MAX_VALUE.
                    return Integer.MAX_VALUE;
                }
                count++;
            }
        }
        return count;
    }

    public synchronized boolean isAvailable(Resource resource, boolean exclusive) {
        int locks = getNumberOfLocksOnResource(resource);
        // Exclusive needs no lock at all. Shared needs fewer locks than getMaxLockHolders; for
        // example, with a limit of 3, two shared locks allow one more. An exclusive holder's
        // Integer.MAX_VALUE is never below any limit, so shared requests are refused too.
        return exclusive ? locks == 0 : locks < resource.getMaxLockHolders();
    }

    public synchronized boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        for (Lock lock : lockList) {
            if (lock.getHolder().getAcquirer().equals(acquirer)
                    && lock.getResources().contains(resource)) {
                return true;
            }
        }
        return false;
    }
}
