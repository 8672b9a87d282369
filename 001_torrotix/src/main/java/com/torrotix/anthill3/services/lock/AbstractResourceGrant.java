/*
 * Base for resource grants that keeps the grant's id, the lock manager wrapper and the acquirer's
 * handle; subclasses supply the list of locked resources.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.Handle;

import java.util.List;

/**
 * Abstract base class for the {@link ResourceGrant} implementation classes.
 */
public abstract class AbstractResourceGrant
implements ResourceGrant {
    
    private final Long id;
    private final ResourceLockManagerWrapper lockManager;
    private final Handle acquirerHandle;
    
    protected AbstractResourceGrant(Long id, 
            ResourceLockManagerWrapper lockManager, 
            Handle acquirerHandle) {
        this.id = id;
        this.lockManager = lockManager;
        this.acquirerHandle = acquirerHandle;
    }

    public Long getId() {
        return id;
    }
    
    /**
     * Passes both the acquirer handle and this grant to the wrapper. The fields are not
     * null-checked, so a grant built with a null wrapper fails here.
     */
    public void releaseAll() {
        lockManager.removeResourceGrantForAcquirer(acquirerHandle, this);
    }

    /**
     * Get the list of all {@link LockableResource}s.
     * 
     * @return the list
     */
    @Override
    public abstract List<LockableResource> getAllLockableResources();
}
