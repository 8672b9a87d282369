package com.torrotix.anthill3.locking.resource;

import com.torrotix.anthill3.locking.Lockable;

/**
 * A request for permits on one resource; -1 permits asks for the whole resource, exclusively.
 */
public class ResourceLockRequest {
    private final Lockable lockable;
    private final int permits;

    public ResourceLockRequest(Lockable lockable, int permits) {
        this.lockable = lockable;
        this.permits = permits;
    }

    public Lockable getLockable() {
        return lockable;
    }

    public int getPermits() {
        return permits;
    }
}
