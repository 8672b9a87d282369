package com.torrotix.anthill3.locking.resource;

import com.torrotix.anthill3.locking.AbstractLockManager;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.RequestPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Grants locks on resources such as environments. A request gets all its resources at once or
 * waits; a waiting request keeps its resources from requests served after it, so an exclusive
 * request is not starved by a stream of shared ones.
 */
public class ResourceLockManager
extends AbstractLockManager<ResourceGrantedLock, ResourceMultiLockRequest, ResourceLockRequest, ResourceLockState> {

    public ResourceLockManager(int threadCount) {
        super("ResourceLockManager", threadCount, null);
    }

    /**
     * Registers the resource, or gives a registered one its new number of permits; locks held on
     * it stay.
     */
    public void addOrUpdateResource(Lockable lockable, int maxPermits) {
        synchronized (this) {
            register(lockable, new ResourceLockState(maxPermits)).setMaxPermits(maxPermits);
        }
        schedulePass();
    }

    @Override
    protected List<ResourceLockRequest> expand(ResourceMultiLockRequest request) {
        return request.getRequests();
    }

    @Override
    protected List<ResourceGrantedLock> tryGrant(ResourceMultiLockRequest request, RequestPriority priority,
            List<ResourceLockRequest> parts, Set<Lockable> reserved) {
        boolean grantable = true;
        for (ResourceLockRequest part : parts) {
            ResourceLockState state = getState(part.getLockable());
            if (state == null || reserved.contains(part.getLockable()) || !state.canGrant(part.getPermits())) {
                grantable = false;
                break;
            }
        }
        if (!grantable) {
            for (ResourceLockRequest part : parts) {
                reserved.add(part.getLockable());
            }
            return null;
        }
        List<ResourceGrantedLock> locks = new ArrayList<ResourceGrantedLock>();
        for (ResourceLockRequest part : parts) {
            getState(part.getLockable()).grant(part.getPermits());
            locks.add(new ResourceGrantedLock(this, part.getLockable(), request.getData(), part.getPermits()));
        }
        return locks;
    }

    @Override
    protected void releaseFromState(ResourceGrantedLock lock, ResourceLockState state) {
        state.release(lock.getPermits());
    }

    @Override
    protected ResourceLockState copyState(ResourceLockState state) {
        return state.copy();
    }
}
