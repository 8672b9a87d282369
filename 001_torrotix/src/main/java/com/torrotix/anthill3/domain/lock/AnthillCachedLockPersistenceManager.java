/*
 * Keeps an in-memory list of the locks held through a lock manager and mirrors changes to them
 * into persistent lock records. init loads every stored record once, deleting records that no
 * longer convert to a lock; after that, queries and availability checks read only the cached list.
 * lockAcquired and lockReleased update both the list and the database, while resourceAcquired and
 * resourceReleased change only the stored record. Each database change runs in the caller's unit
 * of work if there is one, or else in a new one for the system user that the method closes itself.
 * Every public method is synchronized on the instance, so reads and changes of the list don't
 * interleave.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class AnthillCachedLockPersistenceManager
        implements LockPersistenceManager {

    /**
     * The cached locks; init replaces the whole list, and lockAcquired and lockReleased add or
     * remove single entries.
     */
    List<Lock> lockList = new ArrayList<Lock>();

    public synchronized void init(LockManagerHandle managerHandle) {
        // Recorded so the finally block closes a unit of work only when this method created it.
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            // Create a UOW
            if (!startedWithUow) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }

            PersistentLock[] locks = PersistentLockFactory.getInstance().restoreAll();

            // Built in a local list and assigned only after the loop, so a failure while restoring
            // leaves the previous cache in place.
            List<Lock> lockList = new ArrayList<Lock>(locks.length);

            for (PersistentLock pLock : locks) {
                pLock.setManagerHandle(managerHandle);
                Lock lock = pLock.toLock();
                if (lock != null) {
                    lockList.add(lock);
                }
                else {
                    // A record that no longer converts to a lock is deleted in the same unit of
                    // work, so the next init does not see it.
                    pLock.delete();
                }
            }

            // Cache the restored locks
            this.lockList = lockList;

            // Commit the UOW (if created by this method)
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            // The checked persistence failure is rethrown unchecked; the finally block still
            // closes a unit of work this method opened.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            // Clean up the UOW
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized List<Lock> getAllLocks() {
        // A copy is returned, so callers can keep and iterate it without holding this object's
        // lock and cannot change the cache.
        List<Lock> allLocks = new ArrayList<Lock>(lockList);
        return allLocks;
    }

    public synchronized List<Lock> getAllLocksForLockHolder(LockHolder holder) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            // Matches holders with equals; the acquirer variant below compares the holder's
            // acquirer instead.
            if (lock.getHolder().equals(holder)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }

    public synchronized List<Lock> getAllLocksForLockAcquirer(LockAcquirer acquirer) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            if (lock.getHolder().getAcquirer().equals(acquirer)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }

    public synchronized List<Lock> getAllLocksForResource(Resource resource) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            if (lock.getResources().contains(resource)) {
                holderLockList.add(lock);
            }
        }
        return holderLockList;
    }

    public synchronized List<Lock> getAllLocksForResourceType(ResourceType type) {
        List<Lock> holderLockList = new ArrayList<Lock>();
        for (Lock lock : lockList) {
            Collection<Resource> resources = lock.getResources();
            for (Resource resource : resources) {
                if (resource.getType().equals(type)) {
                    holderLockList.add(lock);
                    // Stops at the first matching resource, so a lock holding two resources of the
                    // type is listed once, not twice.
                    break;
                }
            }
        }
        return holderLockList;
    }

    @SuppressWarnings("unchecked")
    public synchronized List<LockHolder> getAllLockHolders() {
        // A holder that holds several locks is collected once; the returned order follows the hash
        // set and is not defined.
        Set<LockHolder> holderSet = new HashSet<LockHolder>();
        for (Lock lock : lockList) {
            holderSet.add(lock.getHolder());
        }
        List<LockHolder> holderList = new ArrayList<LockHolder>();
        holderList.addAll(holderSet);
        return holderList;
    }

    public synchronized void lockAcquired(Lock lock) {
        lockList.add(lock);

        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            // Create a new UOW
            if (!startedWithUow) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }

            // The acquirer must be a Persistent object, because the stored record is built around
            // it; the cast fails otherwise.
            Persistent acquirer = (Persistent) lock.getHolder().getAcquirer();

            pLock = new PersistentLock(acquirer);
            pLock.setManagerHandle(lock.getManagerHandle());
            for(Resource resource : lock.getResources()) {
                LockableResource lockableResource;
                // Any resource that is not a LockableResource is taken to be a TemporaryResource
                // and is given a persistent counterpart through the factory.
                if (resource instanceof LockableResource) {
                    lockableResource = (LockableResource) resource;
                }
                else {
                    TemporaryResource temResource = (TemporaryResource) resource;
                    lockableResource = LockableResourceFactory.getInstance().getOrCreateForRef(temResource);
                }
                pLock.addResource(lockableResource);
                // Exclusivity is stored per resource, so one lock can hold some resources
                // exclusively and others shared.
                if (lock.isExclusive(resource)) {
                    pLock.setExclusive(lockableResource);
                }
            }

            pLock.store();

            // Commit (if the UOW was created by this method)
            UnitOfWork.getCurrent().commit();

            // The lock's id is set from the stored record's id after the commit; lockReleased and
            // the resource methods parse it back with Long.valueOf to find that record.
            lock.setId(String.valueOf(pLock.getId()));
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                // On failure the record is detached from the unit of work before the exception is
                // rethrown.
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            // Clean up the UOW
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized void lockReleased(Lock lock) {
        lockList.remove(lock);

        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            // Create a new UOW
            if (!startedWithUow) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }

            // Long.valueOf throws NumberFormatException if the lock's id is not a number.
            Long lockId = Long.valueOf(lock.getId());
            pLock = PersistentLockFactory.getInstance().restore(lockId);
            // The commit runs only when a record was found; the lock has already left the cache
            // either way.
            if (pLock != null) {
                pLock.delete();
                // Commit (if the UOW was created by this method)
                UnitOfWork.getCurrent().commit();
            }
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            // Clean up the UOW
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized void resourceAcquired(Lock lock, Resource resource) {
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            // Create a new UOW
            if (!startedWithUow) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }

            LockableResource lockableResource;
            if (resource instanceof LockableResource) {
                lockableResource = (LockableResource) resource;
            }
            else {
                TemporaryResource temResource = (TemporaryResource) resource;
                // As in lockAcquired, a temporary resource gets its persistent counterpart, which
                // is created when none exists.
                lockableResource = LockableResourceFactory.getInstance().getOrCreateForRef(temResource);
            }
            Long lockId = Long.valueOf(lock.getId());
            pLock = PersistentLockFactory.getInstance().restore(lockId);
            pLock.addResource(lockableResource);
            if (lock.isExclusive(resource)) {
                pLock.setExclusive(lockableResource);
            }

            // Commit (if the UOW was created by this method)
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            // Clean up the UOW
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized void resourceReleased(Lock lock, Resource resource) {
        PersistentLock pLock = null;
        boolean startedWithUow = UnitOfWork.hasCurrent();
        try {
            // Create a new UOW
            if (!startedWithUow) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }

            LockableResource lockableResource;
            if (resource instanceof LockableResource) {
                lockableResource = (LockableResource) resource;
            }
            else {
                // On release a non-lockable resource is looked up by name rather than through
                // getOrCreateForRef, so no new record is made for it.
                lockableResource = LockableResourceFactory.getInstance().restoreForName(resource.getName());
            }
            Long lockId = Long.valueOf(lock.getId());
            pLock = PersistentLockFactory.getInstance().restore(lockId);
            pLock.removeResource(lockableResource);

            // Commit (if the UOW was created by this method)
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            if (pLock != null) {
                pLock.separateFromCurrentUnitOfWork();
            }
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        finally {
            // Clean up the UOW
            if (!startedWithUow) {
                UnitOfWork.getCurrent().close();
            }
        }
    }

    public synchronized int getNumberOfLocksOnResource(Resource resource) {
        int numberOfLocks = 0;
        for (Lock lock : lockList) {
            if(lock.getResources().contains(resource)){
                if (lock.isExclusive(resource)) {
                    // One exclusive lock makes the count Integer.MAX_VALUE and ends the scan;
                    // otherwise each shared lock adds one, e.g. two shared locks give 2, while one
                    // shared and one exclusive give MAX_VALUE.
                    numberOfLocks = Integer.MAX_VALUE;
                    break;
                }
                else {
                    numberOfLocks++;
                }
            }
        }
        return numberOfLocks;
    }

    public synchronized boolean isAvailable(Resource resource, boolean exclusive) {
        int locks = getNumberOfLocksOnResource(resource);

        // An exclusive request needs no lock at all; a shared one needs fewer locks than the
        // resource's holder limit, e.g. a limit of 3 with 2 shared locks allows a shared request
        // but not an exclusive one, and an exclusive holder blocks both.
        if (exclusive && locks == 0) {
            return true;
        }

        if (!exclusive && locks < resource.getMaxLockHolders()) {
            return true;
        }

        return false;
    }

    public synchronized boolean isResourceAcquired(LockAcquirer acquirer, Resource resource) {
        boolean acquired = false;
        for (Lock lock : lockList) {
            // True when any cached lock of this acquirer covers the resource, whether it holds the
            // resource shared or exclusively.
            if (lock.getHolder().getAcquirer().equals(acquirer) &&
                lock.getResources().contains(resource)) {
                acquired = true;
                break;
            }

        }
        return acquired;
    }
}
