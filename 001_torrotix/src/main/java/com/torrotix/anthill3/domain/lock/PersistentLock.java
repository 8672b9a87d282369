package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockHolder;
import com.torrotix.commons.locking.LockManagerHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored record of a lock: the acquirer, the resources held and the subset held exclusively.
 * exclusiveList stays within resourceList because setExclusive only marks held resources and
 * removeResource drops a resource from both lists.
 */
public class PersistentLock extends AbstractPersistent {
    /**
     * The LockManagerHandle representing the LockManager that this Lock belongs to.
     */
    private LockManagerHandle managerHandle;

    /**
     * A reference to the Persistent that acquired the Lock.
     */
    private Handle acquirerHandle;

    /**
     * The resources that this Lock is holding.
     */
    protected List<LockableResource> resourceList = new ArrayList<LockableResource>();

    /**
     * The resources that this lock holds for exclusive use.
     */
    protected List<LockableResource> exclusiveList = new ArrayList<LockableResource>();

    /**
     * Cache only, not stored; getAcquirer rebuilds it from acquirerHandle.
     */
    private transient Persistent acquirer;

    //~ Constructors .............................................................................................................

    /**
     * Constructs a new PersistentLock for the given acquirer.
     *
     * @param acquirerHandle    A reference to the Persistent that holds this lock.
     * @param isNew             True if the PersistentLock should be marked as a new instance.
     */
    PersistentLock(Handle acquirerHandle, boolean isNew) {
        super(isNew);
        this.acquirerHandle = acquirerHandle;
    }

    /**
     * Constructs a new PersistentLock held by the given acquirer.
     *
     * @param acquirer    The Persistent that holds this lock.
     */
    PersistentLock(Persistent acquirer) {
        // Keeps the instance so getAcquirer need not dereference the handle.
        this.acquirerHandle = Handle.valueOf(acquirer);
        this.acquirer = acquirer;
    }

    public PersistentLock(Handle acquirerHandle) {
        this.acquirerHandle = acquirerHandle;
    }

    //~ Methods ..................................................................................................................

    public void setManagerHandle(LockManagerHandle managerHandle) {
        this.managerHandle = managerHandle;
    }

    /**
     * @return A reference to the Persistent that acquired this lock.
     */
    public Handle getAcquirerHandle() {
        return this.acquirerHandle;
    }

    /**
     * @return The Persistent that acquired this lock, dereferenced on first access.
     */
    public Persistent getAcquirer() {
        if (acquirer == null) {
            // Dereferenced once and cached. If the result is null, the next call tries again.
            acquirer = acquirerHandle.dereference();
        }
        return acquirer;
    }

    /**
     * Returns a copy of the resources held by this lock.
     */
    public List<LockableResource> getResourceList() {
        // A copy, so callers cannot change the list without the lock being marked dirty.
        return new ArrayList<LockableResource>(resourceList);
    }

    /**
     * Returns a copy of the resources held exclusively by this lock.
     */
    public List<LockableResource> getExclusiveResourceList() {
        return new ArrayList<LockableResource>(exclusiveList);
    }

    public void setExclusive(LockableResource resource) {
        // Ignored, without marking dirty, when the resource is not held or is already exclusive.
        if (resourceList.contains(resource) && !exclusiveList.contains(resource)) {
            exclusiveList.add(resource);
            this.setDirty();
        }
    }

    public boolean isExclusive(LockableResource resource) {
        return exclusiveList.contains(resource);
    }

    public boolean removeResource(LockableResource resource) {
        boolean removed = resourceList.remove(resource);

        if (removed) {
            // A resource no longer held cannot stay exclusive.
            exclusiveList.remove(resource);
            this.setDirty();
        }

        return removed;
    }

    /**
     * Adds a Resource to this Lock.
     *
     * @param resource    The Resource to add.
     */
    public void addResource(LockableResource resource) {
        // Duplicates are ignored, so each resource appears at most once.
        if (!resourceList.contains(resource)) {
            resourceList.add(resource);
            this.setDirty();
        }
    }

    /**
     * Used to convert this PersistentLock to a Lock object.
     *
     * @return A Lock
     */
    Lock toLock() {
        // Returns null when the acquirer cannot be resolved. The acquirer must implement
        // LockAcquirer or the cast throws ClassCastException.
        Lock lock = null;

        String id = String.valueOf(getId());
        Persistent acquirer = getAcquirer();

        if (acquirer != null) {
            String acquirerId = String.valueOf(acquirer.getId());

            LockHolder lockHolder = new LockHolder(acquirerId, (LockAcquirer) acquirer);

            lock =
                new Lock(
                    id,
                    lockHolder,
                    resourceList,
                    exclusiveList,
                    managerHandle);
        }

        return lock;
    }
}
