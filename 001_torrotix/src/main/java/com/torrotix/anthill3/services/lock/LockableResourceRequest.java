/*
 * Immutable pairing of a lockable resource with a permit count; the constructor stores both as
 * given, without any null or range check.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;

public class LockableResourceRequest {
    private final LockableResource resource;
    private final int permits;
    
    public LockableResourceRequest(LockableResource resource, int permits) {
        this.resource = resource;
        this.permits = permits;
    }
    
    public LockableResource getLockableResource() {
        return resource;
    }
    
    public int getPermits() {
        return permits;
    }
}
