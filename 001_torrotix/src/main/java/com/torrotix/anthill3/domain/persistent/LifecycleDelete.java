package com.torrotix.anthill3.domain.persistent;

/**
 * Objects implementing this interface will have the lifecycle events
 * called during the delete process.
 */
public interface LifecycleDelete extends Persistent {
    /**
     * Called in the UnitOfWork when the object is requested to be deleted
     */
    public void preDelete();

    /**
     * Called in the UnitOfWork when the object is being deleted
     */
    public void postDelete();
}
