package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * Something a {@link LockManager} hands out locks on. Two resources are the same resource when
 * their names and types are equal.
 */
public interface Resource extends Serializable {

    /**
     * @return the name, unique within the resource type
     */
    public String getName();

    public ResourceType getType();

    /**
     * @return how many shared locks the resource allows at once
     */
    public int getMaxLockHolders();

    /**
     * @return false while the resource cannot be locked, for example an offline agent
     */
    public boolean isActive();
}
