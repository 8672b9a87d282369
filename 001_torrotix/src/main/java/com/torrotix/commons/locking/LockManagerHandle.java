package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * A serializable reference to a {@link LockManager}, kept in each {@link Lock} so the lock can be
 * released through the manager that granted it.
 */
public interface LockManagerHandle extends Serializable {

    public LockManager getLockManager();
}
