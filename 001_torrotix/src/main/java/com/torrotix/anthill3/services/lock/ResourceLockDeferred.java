/*
 * Deferred resource grant that only package code can complete: the public resolve and reject
 * throw, and doResolve or doReject settle it instead. Cancelling it also cancels the stored lock
 * request key, if setKey has run.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.resource.ResourceGrantedLock;
import com.torrotix.commons.util.concurrent.deferred.BasicDeferred;

class ResourceLockDeferred
extends BasicDeferred<AbstractResourceGrant> {
    /**
     * Volatile so that a cancel on another thread sees a key set after the request is made. It is
     * null before setKey.
     */
    private volatile RequestKey<ResourceGrantedLock> key;
    
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Read once so that the null check and the cancel use the same key.
        RequestKey<ResourceGrantedLock> key = this.key;
        if (key != null) {
            key.cancel();
        }
        
        return setCancelled();
    }
    
    @Override
    public boolean resolve(AbstractResourceGrant value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean reject(Throwable cause) {
        throw new UnsupportedOperationException();
    }
    
    void doResolve(AbstractResourceGrant value) {
        boolean resolved = setResolved(value);
        
        // Nobody will receive the grant, so give the locks back
        if (!resolved) {
            value.releaseAll();
        }
    }
    
    void doReject(Throwable cause) {
        setRejected(cause);
    }
    
    void setKey(RequestKey<ResourceGrantedLock> key) {
        this.key = key;
    }
}
