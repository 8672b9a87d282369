package com.torrotix.anthill3.locking.resource;

import com.torrotix.anthill3.locking.GrantedLock;
import com.torrotix.anthill3.locking.Lockable;

/**
 * A granted lock on one resource; -1 permits means the resource is held exclusively.
 */
public class ResourceGrantedLock extends GrantedLock {

    ResourceGrantedLock(ResourceLockManager manager, Lockable lockable, Object acquirer, int permits) {
        super(manager, lockable, acquirer, permits);
    }
}
