package com.torrotix.commons.locking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A granted lock: the holder, the resources it holds and which of them it holds exclusively. The
 * id is given by the persistence manager that stores the lock; locks with ids are equal when
 * their ids are.
 */
public class Lock implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private final LockHolder holder;
    private final List<Resource> resources;
    private final List<Resource> exclusiveResources;
    private final LockManagerHandle managerHandle;

    public Lock(String id, LockHolder holder, List<? extends Resource> resources,
            List<? extends Resource> exclusiveResources, LockManagerHandle managerHandle) {
        this.id = id;
        this.holder = holder;
        this.resources = new ArrayList<Resource>(resources);
        this.exclusiveResources = new ArrayList<Resource>(exclusiveResources);
        this.managerHandle = managerHandle;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LockHolder getHolder() {
        return holder;
    }

    /**
     * @return a read-only view of the resources still held
     */
    public synchronized List<Resource> getResources() {
        return Collections.unmodifiableList(new ArrayList<Resource>(resources));
    }

    public synchronized boolean isExclusive(Resource resource) {
        return exclusiveResources.contains(resource);
    }

    public LockManagerHandle getManagerHandle() {
        return managerHandle;
    }

    /**
     * Gives every resource of this lock back to the manager that granted it.
     */
    public void release() {
        managerHandle.getLockManager().releaseLock(this);
    }

    /**
     * Gives one resource back while keeping the others.
     */
    public void releaseResource(Resource resource) {
        managerHandle.getLockManager().releaseResource(this, resource);
    }

    synchronized boolean removeResource(Resource resource) {
        exclusiveResources.remove(resource);
        return resources.remove(resource);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        return obj instanceof Lock && id != null && id.equals(((Lock) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "Lock[" + id + ", " + holder + ", " + resources + "]";
    }
}
