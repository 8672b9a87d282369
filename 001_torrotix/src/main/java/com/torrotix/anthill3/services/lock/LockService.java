package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockHolderManager;
import com.torrotix.anthill3.domain.lock.LockHolderManagerFactory;
import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides locking of a persistent object to mutually exclude
 * ownership of an object.
 * 
 * @deprecated use {@link com.torrotix.commons.locking.LockManager}
 */
@Deprecated
public class LockService {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static final Logger log = Logger.getLogger(LockService.class.getName());

    /*
     * Singleton implementation
     */

    private static final LockService instance = new LockService();

    /**
     * Get the singleton instance
     */
    public static LockService getInstance() {
        return instance;
    }
    
    /**
     * Orders waiting-list entries by workflow priority. Any pair that is not two WorkflowCase
     * handles compares as 0, and since Collections.sort is stable those entries keep their arrival
     * order.
     */
    private static class WaitingListComparator implements Comparator {
        
        
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) {
            int result = 0;
            
            if (o1 instanceof Handle && o2 instanceof Handle) {
                Handle h1 = (Handle) o1;
                Handle h2 = (Handle) o2;
                
                if (WorkflowCase.class.equals(h1.getTargetClass()) && WorkflowCase.class.equals(h2.getTargetClass())) {
                    WorkflowCase wc1 = (WorkflowCase) h1.dereference();
                    WorkflowCase wc2 = (WorkflowCase) h2.dereference();
                    
                    // use an inverse compare -- larger priority is better (more important)
                    result = wc2.getPriority().compareTo(wc1.getPriority());
                }
            }
            return result;
        }
        
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final LockHolderManager manager = LockHolderManagerFactory.getInstance().create();

    private final Map lock2Holders = new HashMap();
    private final Map lock2Waiting = new HashMap();

    private boolean isShutdown = false;

    /**
     * Private Constructor. Use getInstance().
     */
    private LockService() {
    }

    ////
    //// MANAGEMENT INTERFACE
    ////

    /**
     * Returns whether the service shutdown.
     */
    public synchronized boolean isShutdown() {
        return this.isShutdown;
    }

    /**
     * Shutdown the service.
     */
    public synchronized void shutdown() {
        this.isShutdown = true;

        // wake up all waiters
        this.notifyAll();
    }

    ////
    //// LOCK CONTROL INTERFACE
    ////

    /**
     * Acquire a lock on an object. This method will wait on the calling thread.
     */
    public synchronized void acquireLock(LockableResource lockRes, Persistent p)
            throws InterruptedException {

        // Two handles for the same object: waitMarker goes into the waiting list and handle into
        // the holder set; each is removed only from its own collection.
        Handle waitMarker = Handle.valueOf(p);
        
        // get the list of holders
        PersistentHashSet holders = getLockHolderSet(lockRes);

        Handle handle = new Handle(p);

        // A repeat request from a current holder only logs; it neither waits nor adds a second
        // entry.
        if (holders.contains(handle)) {
            log.warn(
                p + " already has a lock on " + lockRes.toString());
        }
        else {
            // get the waiting list
            List waitingList = getWaitingList(lockRes);
            // Appended in arrival order; the order changes only when releaseLock sorts the list.
            waitingList.add(waitMarker);
            // After shutdown this method returns without a lock and without an exception, so
            // callers must check isShutdown() or hasLock().
            try {
                // loop until shutdown or the lock is acquired
                while (!isShutdown()) {
                    // wait for room for a new lock
                    while (holders.size() >= lockRes.getMaxLockHolders()) {
                        try {
                            // wait() releases this monitor, letting releaseLock and resetLock run;
                            // their notifyAll wakes this thread to recheck the count.
                            wait();
                        }
                        catch (InterruptedException e) {
                            // check if shutdown
                            if (!isShutdown()) {
                                throw e;
                            }
                            else {
                                // Leaves only the inner loop; the outer check then sees shutdown
                                // and exits without acquiring.
                                break;
                            }
                        }
                    }
    
                    // check if shutdown
                    if (!isShutdown()) {
                        // Only the head of the waiting list may take a free slot; every other
                        // waiter waits again.
                        if (waitingList.indexOf(waitMarker) == 0) {
                            waitingList.remove(waitMarker);
                            holders.add(handle);
                            try {
                                manager.storeLockHolders(lockRes, holders);
                            }
                            catch (PersistenceException e) {
                                throw new PersistenceRuntimeException(e);
                            }
                            break;
                        }
                        else {
                            try {
                                wait();
                            }
                            catch (InterruptedException e) {
                                // check if shutdown
                                if (!isShutdown()) {
                                    throw e;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    } else {
                        // get out of here
                        break;
                    }
                }
            } finally {
                // Runs on every exit, including interruption and shutdown, so an abandoned request
                // cannot keep the head position; it then wakes the other waiters to recheck.
                waitingList.remove(waitMarker);
                this.notifyAll();
            }
        }
    }

    /**
     * This method checks whether a Persistent currently has a lock on the
     * locked object. Returns TRUE if the persistent already has a lock on the
     * locked object, FALSE otherwise.
     */
    public synchronized boolean hasLock(LockableResource lockRes, Persistent p) {
        // get the list of holders
        PersistentHashSet holders = getLockHolderSet(lockRes);

        Handle handle = new Handle(p);

        boolean result = false;
        result = holders.contains(handle);
        return result;
    }

    /**
     * Release a lock that a Persistent already has on the locked object. This
     * method will wake any waiting threads.
     */
    public synchronized void releaseLock(LockableResource lockRes, Persistent p) {
        // get the list of holders
        PersistentHashSet holders = getLockHolderSet(lockRes);

        Handle handle = new Handle(p);

        // An unknown holder only logs a warning; waiters are not woken.
        if (holders.remove(handle)) {
            try {
                manager.storeLockHolders(lockRes, holders);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }

            // sort the waiting list so the next round goes in order of highest priority
            List waitingList = getWaitingList(lockRes);
            // Sorting before notifyAll means woken waiters see the highest-priority marker at
            // index 0.
            Collections.sort(waitingList, new WaitingListComparator());
            
            // notify any waiters
            this.notifyAll();

        }
        else {
            log.warn(p + " was not a registered lock holder of " + lockRes);
        }
    }

    /**
     * Admin method for recovering a System from a Deadlocked State
     */
    public synchronized void resetLock(LockableResource lockRes) {
        PersistentHashSet holders = getLockHolderSet(lockRes);
        
        // Drops every holder but leaves the waiting list untouched, so queued requests keep their
        // order.
        holders.clear();
        try {
            manager.storeLockHolders(lockRes, holders);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        log.warn("Lock Successfully Reset");
        this.notifyAll();
    }

    //**********************************************************************************************
    // CONVENIENCE METHODS
    //**********************************************************************************************

    /**
     * Returns the number of lock holders for the lock.
     */
    public int getNumLocksOutFor(LockableResource lockRes) {
        return getLockHolderSet(lockRes).size();
    }

    /**
     * Returns the number of locks that could be had.
     */
    public int getNumLocksRemainingFor(LockableResource lockRes) {
        // Clamped at zero: with a maximum of 3 and 5 recorded holders the result is 0, not -2.
        int result = lockRes.getMaxLockHolders() - getLockHolderSet(lockRes).size();
        return result > 0 ? result : 0;
    }

    /**
     * Returns the number of waiters for the lock.
     */
    public synchronized int getNumWaitingForLock(LockableResource lockRes) {
        int result = 0;
        
        // Reads the map without creating an entry, so a resource never waited on reports 0.
        List waitingList = (List) this.lock2Waiting.get(lockRes);
        if (waitingList != null) {
            result = waitingList.size();
        }

        return result;
    }

    /**
     *  Throws an IllegalStateException if the service has not been shut down.
     */
    public void waitForShutdown()
            throws InterruptedException {

        synchronized(this) {
            // Returns at once after shutdown(); before that it throws instead of blocking.
            if (!isShutdown) {
                throw new IllegalStateException("Event Service not shutdown");
            }
        }
    }

    private synchronized PersistentHashSet getLockHolderSet(LockableResource lockRes) {
        // Holders are restored from persistence once per resource and cached; later changes go
        // through this cached set and storeLockHolders.
        PersistentHashSet holders = (PersistentHashSet) this.lock2Holders.get(lockRes);

        if (holders == null) {
            try {
                holders = manager.restoreLockHolders(lockRes);
                this.lock2Holders.put(lockRes, holders);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        return holders;
    }

    private synchronized List getWaitingList(LockableResource lockRes) {
        // Waiting lists live only in memory and are never persisted.
        List waitingList = (List) this.lock2Waiting.get(lockRes);
        if (waitingList == null) {
            waitingList = new ArrayList();
            this.lock2Waiting.put(lockRes, waitingList);
        }

        return waitingList;
    }
}
