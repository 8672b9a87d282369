package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;

import java.util.List;

/**
 * Interface representing a grant for a {@link LockAcquirer} across a number
 * of {@link LockableResource}s.
 * 
 */
public interface ResourceGrant {
    /**
     * @return the unique identifier of this grant. This can be used to look up grants.
     */
    Long getId();
    /**
     * Releases everything this grant holds; LockResourceGrant releases its Lock first and then
     * runs the base class release.
     */
    void releaseAll();
    
    /**
     * @return all of the {@link LockableResource}s for this grant.
     */
    List<LockableResource> getAllLockableResources();
}
