package com.torrotix.anthill3.domain.persistent;

/**
 * Objects implementing this interface will have the lifecycle events
 * called during the store or restore process within the UnitOfWork.
 */
public interface LifecycleStoreRestore {
    /**
     * Called in the UnitOfWork when the object is requested to be stored
     */
    public void preStore();

    /**
     * Called in the UnitOfWork when the object is being stored
     */
    public void postStore();

    /**
     * Called in the UnitOfWork when the object is restored
     */
    public void postRestore();
}
