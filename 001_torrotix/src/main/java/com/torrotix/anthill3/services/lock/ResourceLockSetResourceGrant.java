package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.locking.Locks;
import com.torrotix.anthill3.locking.resource.ResourceGrantedLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A grant made by locking several lockable resources. Note that this type of grant
 * is atomic with respect to all resources. In other words, either all of the 
 * requested resources are locked or none of the resources are locked.
 */
class ResourceLockSetResourceGrant
extends AbstractResourceGrant {
    private final List<ResourceGrantedLock> resourceLockSet;
    /**
     * The list is copied at construction, so later changes to the caller's list do not change
     * which resources this grant reports.
     */
    private final List<LockableResource> lockableResourceList = new ArrayList<LockableResource>();
    
    ResourceLockSetResourceGrant(Long id, ResourceLockManagerWrapper lockManager, 
            Handle acquirerHandle, List<ResourceGrantedLock> resourceLockSet, 
            List<LockableResource> lockableResourceList) {
        super(id, lockManager, acquirerHandle);
        this.resourceLockSet = resourceLockSet;
        this.lockableResourceList.addAll(lockableResourceList);
    }
    
    /**
     * Release all locks associated with this grant.
     */
    @Override
    public void releaseAll() {
        // The locks are released first. super.releaseAll then takes the grant out of the wrapper's
        // maps.
        Locks.releaseAll(this.resourceLockSet);
        super.releaseAll();
    }

    @Override
    public List<LockableResource> getAllLockableResources() {
        // Read-only view over the grant's own copy. The wrapper uses it to index the grant by
        // resource.
        return Collections.unmodifiableList(lockableResourceList);
    }
}
