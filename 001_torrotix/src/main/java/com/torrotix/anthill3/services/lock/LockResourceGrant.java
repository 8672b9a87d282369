/*
 * Grant backed by a single commons Lock: releasing it releases that lock before the inherited
 * release logic runs, and its resource list is rebuilt from the lock each time it is asked for.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.Resource;

import java.util.ArrayList;
import java.util.List;

class LockResourceGrant extends AbstractResourceGrant {
    private final Lock lock;

    LockResourceGrant(Long id, ResourceLockManagerWrapper lockManager, Handle acquirerHandle, Lock lock) {
        super(id, lockManager, acquirerHandle);
        this.lock = lock;
    }

    @Override
    public void releaseAll() {
        lock.release();
        super.releaseAll();
    }

    @Override
    public List<LockableResource> getAllLockableResources() {
        List<LockableResource> lockableResourceList = new ArrayList<LockableResource>();
        for (Resource resource : lock.getResources()) {
            // Every resource held by the lock must be a LockableResource, otherwise this cast
            // throws ClassCastException.
            lockableResourceList.add((LockableResource) resource);
        }
        return lockableResourceList;
    }
}
