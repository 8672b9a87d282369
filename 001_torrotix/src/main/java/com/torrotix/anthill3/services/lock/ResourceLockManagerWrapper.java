package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.lock.LockableResourceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.locking.Lockable;
import com.torrotix.anthill3.locking.MultiLockRequest;
import com.torrotix.anthill3.locking.RequestKey;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.resource.ResourceGrantedLock;
import com.torrotix.anthill3.locking.resource.ResourceLockManager;
import com.torrotix.anthill3.locking.resource.ResourceLockRequest;
import com.torrotix.anthill3.locking.resource.ResourceLockRequestCallback;
import com.torrotix.anthill3.locking.resource.ResourceLockState;
import com.torrotix.anthill3.locking.resource.ResourceMultiLockRequest;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockAcquirer;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.commons.locking.SimpleResourceRequest;
import com.torrotix.commons.util.concurrent.deferred.Deferred;
import com.torrotix.commons.util.concurrent.deferred.Deferreds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Keeps track of the grants handed out, indexed by acquirer and by lockable resource. All-of
 * requests go to ResourceLockManager and one-of requests go to LockManager. Each map is guarded by
 * synchronizing on that map, never on this object.
 */
public class ResourceLockManagerWrapper
implements PersistentFactoryEventListener {
    private static final LockableResourceFactory lockableResourceFactory = LockableResourceFactory.getInstance();
    
    private final ResourceLockManager resourceLockManager;
    private final LockManager lockManager;
    private final Map<Handle, List<AbstractResourceGrant>> acquirerResourceGrantMap = new HashMap<>();
    private final Map<Handle, List<Handle>> lockableResourceMap = new HashMap<>();
    private final Map<Handle, List<AbstractResourceGrant>> lockableResourceGrantMap = new HashMap<>();

    public ResourceLockManagerWrapper(ResourceLockManager resourceLockManager, LockManager lockManager) {
        this.resourceLockManager = resourceLockManager;
        this.lockManager = lockManager;
    }
    
    /**
     * Each stored lockable resource is pushed to the resource lock manager again, so a changed max
     * lock holders value takes effect.
     */
    public synchronized void init() {
        lockableResourceFactory.addPersistentFactoryEventListener(this);
    }

    /**
     * Set the base priority for all lock requests by this acquirer.
     * 
     * @param acquirer The acquirer whose lock requests, if any, are to be set at
     *        the new priority.
     * @param priority The new base priority.
     */
    public void setRequestPriority(Handle acquirer, RequestPriority.BasePriority priority) {
        // It would be nice if there was an easy way to guarantee this
        // Particular case works:
        //   Given an acquirer with priority low
        //   And a resource,
        //   and given that another acquirer is holding that resource
        //   and given that the original acquirer is waiting on that resource
        //   When promote is invoked
        //   Then the original acquirer acquires the resource
        final Set<RequestKey<ResourceGrantedLock>> keys = 
                resourceLockManager.getRequestKeysByAcquirerView().get(acquirer);
        
        // Only the base part changes. The relative part of each pending request's priority is
        // kept.
        for (RequestKey<?> key : keys) {
            key.setPriority(key.getPriority().withBasePriority(priority));
        }
    }
    
    /**
     * Get information about all acquired locks for an acquirer.
     * 
     * @param acquirerHandle The acquirer to get information about.
     * @return A collection of resource grants.
     */
    public List<AbstractResourceGrant> getAllResourceGrantsForAcquirer(Handle acquirerHandle) {
        // A copy is returned, so callers can iterate it without holding the map's monitor.
        List<AbstractResourceGrant> list = new ArrayList<>();
        
        synchronized (acquirerResourceGrantMap) {
            List<AbstractResourceGrant> storedList = 
                    acquirerResourceGrantMap.get(acquirerHandle);
            
            if (storedList != null) {
                list.addAll(storedList);
            }
        }
        
        return list;
    }
    
    /**
     * Returns 0 when the environment was never registered as a lockable or has no lock state.
     */
    public int getNumberOfLocksOnEnvironment(ServerGroup environment) {
        final Lockable lockable = 
                resourceLockManager.getLockable(Handle.valueOf(environment));
        
        final ResourceLockState lockState = 
                lockable == null ? null :
                resourceLockManager.getLockStateView().get(lockable);
        
        return lockState == null ? 0 : lockState.getPermits();
    }
    
    /**
     * Returns 0 when the resource was never registered as a lockable or has no lock state.
     */
    public int getNumberOfLocksOnLockableResource(LockableResource lockableResource) {
        final Lockable lockable = 
                resourceLockManager.getLockable(Handle.valueOf(lockableResource));
        
        final ResourceLockState lockState = 
                lockable == null ? null :
                resourceLockManager.getLockStateView().get(lockable);
        
        return lockState == null ? 0 : lockState.getPermits();
    }
    
    /**
     * Acquire the requested locks.
     * <p>
     * If any of the requested locks are not granted then the system returns or throws nothing
     * until all of the requested locks have been acquired.
     * <p>
     * If all of the locks are successfully acquired, then the acquired locks are returned. 
     * 
     * @param acquirer Who wants the lock.
     * @param requestList A non-null list of resource requests
     * 
     * @return The grant.
     * 
     * @throws ExecutionException 
     * @throws InterruptedException 
     */
    public AbstractResourceGrant acquireAll(LockAcquirer acquirer, List<LockableResourceRequest> requestList) 
    throws ExecutionException, InterruptedException {
        ResourceLockSetResourceGrant resourceGrant = null;
        Handle acquirerHandle = Handle.valueOf((Persistent) acquirer);
        List<LockableResource> lockableResourceList = new ArrayList<LockableResource>();
        
        // Convert the request into a list of resource lock requests.
        List<ResourceLockRequest> resourceRequestList = new ArrayList<ResourceLockRequest>();
        // Each request also registers or updates its resource with the current max lock holders
        // before anything is requested.
        for (LockableResourceRequest request : requestList) {
            Lockable lockable = createLockableForLockableResource(request.getLockableResource());
            ResourceLockRequest resLockRequest = new ResourceLockRequest(lockable, request.getPermits());
            resourceRequestList.add(resLockRequest);
            lockableResourceList.add(request.getLockableResource());
        }
        
        // Check if we already have a grant for this acquirer covering all
        // of the requested resources. If so, just give them that grant.
        List<AbstractResourceGrant> currentGrants = getAllResourceGrantsForAcquirer(acquirerHandle);
        // A multi-resource grant whose resources include every requested one is reused. Permit
        // counts are not compared, and one-of LockResourceGrants are never reused.
        for (AbstractResourceGrant currentGrant : currentGrants) {
            if (currentGrant instanceof ResourceLockSetResourceGrant && 
                currentGrant.getAllLockableResources().containsAll(lockableResourceList)) {
                resourceGrant = (ResourceLockSetResourceGrant) currentGrant;
                break;
            }
        }
        
        if (resourceGrant == null) {
            // Create a new request
            RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
            RequestPriority.BasePriority basePriority = priorityMapper.getBasePriority(acquirer.getAcquirePriority());
            // Relative priority is the workflow case's start time in milliseconds when it has one,
            // otherwise the time of this call.
            long relativePriority = System.currentTimeMillis();
            if (acquirer instanceof WorkflowCase) {
                Date startDate = ((WorkflowCase) acquirer).getStartDate();
                if (startDate != null) {
                    relativePriority = startDate.getTime();
                }
            }
            RequestPriority priority = RequestPriority.create(basePriority, relativePriority);
            
            ResourceMultiLockRequest request = new ResourceMultiLockRequest(
                    acquirerHandle, priority, null, resourceRequestList);
            
            // TODO: This needs to support a timeout in case a drop occurs
            RequestKey<ResourceGrantedLock> key = resourceLockManager.request(request);
            // Blocks until every lock in the request has been granted. There is no timeout.
            List<ResourceGrantedLock> locks = key.get();
            
            // Build the grant for these locks
            resourceGrant = new ResourceLockSetResourceGrant(
                    null, this, acquirerHandle, locks, lockableResourceList);
            
            // The grant is recorded only after all locks are held. It goes into all three maps, so
            // the release methods can find it.
            addResourceGrantForAcquirer(acquirerHandle, resourceGrant);
        }
        
        return resourceGrant;
    }
    
    /**
     * Non-blocking form of acquireAll. It converts the requests and reuses a grant the same way,
     * but the whole priority comes from the mapper.
     */
    public Deferred<AbstractResourceGrant> acquireAllDeferred(LockAcquirer acquirer, 
    List<LockableResourceRequest> requestList) 
    throws ExecutionException, InterruptedException {
        ResourceLockSetResourceGrant resourceGrant = null;
        Handle acquirerHandle = Handle.valueOf((Persistent) acquirer);
        List<LockableResource> lockableResourceList = new ArrayList<LockableResource>();
        
        // Convert the request into a list of resource lock requests.
        List<ResourceLockRequest> resourceRequestList = new ArrayList<ResourceLockRequest>();
        for (LockableResourceRequest request : requestList) {
            Lockable lockable = createLockableForLockableResource(request.getLockableResource());
            ResourceLockRequest resLockRequest = new ResourceLockRequest(lockable, request.getPermits());
            resourceRequestList.add(resLockRequest);
            lockableResourceList.add(request.getLockableResource());
        }
        
        // Check if we already have a grant for this acquirer covering all
        // of the requested resources. If so, just give them that grant.
        List<AbstractResourceGrant> currentGrants = getAllResourceGrantsForAcquirer(acquirerHandle);
        for (AbstractResourceGrant currentGrant : currentGrants) {
            if (currentGrant instanceof ResourceLockSetResourceGrant && 
                currentGrant.getAllLockableResources().containsAll(lockableResourceList)) {
                resourceGrant = (ResourceLockSetResourceGrant) currentGrant;
                break;
            }
        }
        
        final Deferred<AbstractResourceGrant> deferred;
        
        if (resourceGrant == null) {
            final ResourceLockDeferred resultDeferred = new ResourceLockDeferred();
            
            ResourceLockRequestCallback callback = new ResourceLockRequestCallback() {
                @Override
                public void success(List<ResourceGrantedLock> grant) {
                    // The grant is recorded before the deferred is resolved. If the deferred was
                    // already cancelled, doResolve releases the grant, and that release removes it
                    // from the maps again.
                    ResourceLockSetResourceGrant resourceGrant = 
                            new ResourceLockSetResourceGrant(
                                    null, ResourceLockManagerWrapper.this, acquirerHandle, grant, 
                                    lockableResourceList);
                    addResourceGrantForAcquirer(acquirerHandle, resourceGrant);
                    
                    resultDeferred.doResolve(resourceGrant);
                }
                
                @Override
                public void failure(MultiLockRequest<ResourceGrantedLock> request,
                        Throwable throwable) {
                    resultDeferred.doReject(throwable);
                }
            };
            
            RequestPriorityMapper priorityMapper = new RequestPriorityMapper();
            RequestPriority priority = priorityMapper.getRequestPriority(acquirer);
            
            ResourceMultiLockRequest request = new ResourceMultiLockRequest(
                    acquirerHandle, priority, callback, resourceRequestList);
            
            RequestKey<ResourceGrantedLock> key = resourceLockManager.request(request);
            
            // From here on, cancelling the returned deferred also cancels the pending request
            // through this key.
            resultDeferred.setKey(key);

            deferred = resultDeferred;
        } else {
            // The acquirer already holds a covering grant, so no new request is made.
            deferred = Deferreds.resolved(resourceGrant);
        }
        
        return deferred;
    }
    
    /**
     * Acquire the requested locks.
     * <p>
     * Only one of the requested locks is acquired and the lock that is acquired is selected automatically.
     * <p>
     * If no locks are granted then the system returns or throws nothing until at least one of the requested
     * acquires has been granted.
     * <p>
     * If one locks has been granted, then the grant is returned. 
     * <p>
     * No guarantees are made about the order in which requests are acquired. 
     * 
     * @param acquirer Who wants the lock.
     * @param resourceList A non-null list of resources
     * 
     * @return The grant.
     * 
     * @throws InterruptedException 
     */
    public AbstractResourceGrant acquireOne(LockAcquirer acquirer, List<LockableResource> resourceList) 
            throws InterruptedException {
        Handle acquirerHandle = Handle.valueOf((Persistent) acquirer);
        // One-of requests go to LockManager, not ResourceLockManager.
        // abortAcquirerWaitingForResourceGrants therefore does not cancel them.
        SimpleResourceRequest lockRequest = new SimpleResourceRequest(System.currentTimeMillis(), resourceList);
        Lock lock = lockManager.acquireLock(acquirer, lockRequest);
        LockResourceGrant resourceGrant = new LockResourceGrant(null, this, acquirerHandle, lock);
        // Recorded the same way as multi-lock grants, so the release methods also cover this
        // grant.
        addResourceGrantForAcquirer(acquirerHandle, resourceGrant);
        return resourceGrant;
    }

    /**
     * Abort all lock requests currently pending by the indicated acquirer.
     * <p>
     * WARNING: This will NOT release any currently held resource grants
     * for the acquirer. To do that call 
     * {@link #releaseAllResourceGrantsForAcquirer(Handle)}.
     * 
     * @param acquirerHandle The acquirer whose lock requests to drop.
     */
    public void abortAcquirerWaitingForResourceGrants(Handle acquirerHandle) {
        final Set<RequestKey<ResourceGrantedLock>> keys = 
                resourceLockManager.getRequestKeysByAcquirerView().get(acquirerHandle);
        
        // Affects only requests still pending in the resource lock manager. Grants already held
        // are untouched.
        for (final RequestKey<?> key : keys) {
            key.cancel();
        }
    }
    
    /**
     * Release all acquired locks for an acquirer.
     *  
     * @param acquirerHandle The acquirer to release locks for.
     */
    public void releaseAllResourceGrantsForAcquirer(Handle acquirerHandle) {
        List<AbstractResourceGrant> storedList;
        synchronized (acquirerResourceGrantMap) {
            // The entry is removed before iterating. A released grant calls back into
            // removeResourceGrantForAcquirer, and that call then finds no list, so the list being
            // iterated is not changed.
            storedList = acquirerResourceGrantMap.remove(acquirerHandle);
        }
        
        if (storedList != null) {
            for (AbstractResourceGrant lock : storedList) {
                lock.releaseAll();
            }
        }
    }
    
    /**
     * Release all locks currently granted on a lockable resource. This MUST 
     * be called when the lockable resource is modified to ensure that any previous
     * max lock holder count is respected (all the old locks would have to be released
     * anyway).
     *  
     * @param lockableResource The resource to release locks on.
     */
    public void releaseAllResourceGrantsOnLockableResource(LockableResource lockableResource) {
        synchronized (lockableResourceGrantMap) {
            // The entry is removed first, so the release callbacks do not change the list being
            // iterated. Grants covering other resources too are taken out of those resources'
            // lists by the callback.
            List<AbstractResourceGrant> storedList = 
                    lockableResourceGrantMap.remove(Handle.valueOf(lockableResource));
            
            if (storedList != null) {
                for (AbstractResourceGrant resourceGrant : storedList) {
                    resourceGrant.releaseAll();
                }
            }
        }
    }
    
    /**
     * Get a list of all workflow handles that have a lock on this resource.
     *  
     * @param lockableResource The resource to check.
     * @return The list of workflow handles or empty list if none.
     */
    public List<Handle> getAllWorkflowHandlesForLockableResource(LockableResource lockableResource) {
        // A copy is returned, so callers do not hold the map's monitor while using it.
        List<Handle> workflowHandleList = new ArrayList<Handle>();
        
        synchronized (lockableResourceMap) {
            List<Handle> storedList = 
                    lockableResourceMap.get(Handle.valueOf(lockableResource));
            
            if (storedList != null) {
                workflowHandleList.addAll(storedList);
            }
        }
        
        return workflowHandleList;
    }
    
    public void shutdown() throws InterruptedException {
        // The listener is removed first, so store events after shutdown do not reach the stopped
        // lock manager.
        lockableResourceFactory.removePersistentFactoryEventListener(this);
        resourceLockManager.shutdown();
    }
    
    /**
     * Called by the AbstractResourceGrant when a grant is released.
     * 
     * @param resourceGrant The grant that is released.
     */
    void removeResourceGrantForAcquirer(Handle acquirerHandle, 
            AbstractResourceGrant resourceGrant) {
        // Remove the grant from acquirerResourceGrantMap
        synchronized (acquirerResourceGrantMap) {
            // The three maps are updated under separate monitors, one after another. A reader can
            // briefly see a grant in one map but not in another.
            List<AbstractResourceGrant> storedList = 
                    acquirerResourceGrantMap.get(acquirerHandle);
            if (storedList != null) {
                storedList.remove(resourceGrant);
                
                // See if we can remove the key
                if (storedList.isEmpty()) {
                    acquirerResourceGrantMap.remove(acquirerHandle);
                }
            }
        }
        
        // Remove the acquirerHandle from lockableResourceMap
        synchronized (lockableResourceMap) {
            // The acquirer's handle is added once per resource of every grant. An acquirer holding
            // two grants on one resource is listed twice, and remove drops one occurrence.
            for (LockableResource lockableResource : resourceGrant.getAllLockableResources()) {
                Handle lockableResourceHandle = Handle.valueOf(lockableResource);
                List<Handle> acquirerHandleList = 
                        lockableResourceMap.get(lockableResourceHandle);
                if (acquirerHandleList != null) {
                    acquirerHandleList.remove(acquirerHandle);
                    
                    if (acquirerHandleList.isEmpty()) {
                        lockableResourceMap.remove(lockableResourceHandle);
                    }
                }
            }
        }
        
        // Remove the grant from lockableResourceGrantMap
        synchronized (lockableResourceGrantMap) {
            for (LockableResource lockableResource : resourceGrant.getAllLockableResources()) {
                Handle lockableResourceHandle = Handle.valueOf(lockableResource);
                List<AbstractResourceGrant> resourceGrantList = 
                        lockableResourceGrantMap.get(lockableResourceHandle);
                if (resourceGrantList != null) {
                    resourceGrantList.remove(resourceGrant);
                }
            }
        }
    }
    
    private Lockable createLockableForLockableResource(LockableResource lockableResource) {
        return createLockableForLockableResource(lockableResource, Handle.valueOf(lockableResource));
    }
    
    private Lockable createLockableForLockableResource(LockableResource lockableResource, 
            Handle objectHandle) {
        // A new Lockable is built from the id and handle on each call. addOrUpdateResource then
        // applies the resource's current max lock holders.
        Lockable lockable = new Lockable(lockableResource.getId(), objectHandle);
        resourceLockManager.addOrUpdateResource(lockable, lockableResource.getMaxLockHolders());
        return lockable;
    }
    
    private void addResourceGrantForAcquirer(Handle acquirerHandle, AbstractResourceGrant resourceGrant) {
        
        // The acquirer map is updated first, then the two per-resource maps, each under its own
        // monitor.
        synchronized (acquirerResourceGrantMap) {
            List<AbstractResourceGrant> storedList = 
                    acquirerResourceGrantMap.get(acquirerHandle);
            if (storedList == null) {
                storedList = new ArrayList<AbstractResourceGrant>();
                acquirerResourceGrantMap.put(acquirerHandle, storedList);
            }
            
            storedList.add(resourceGrant);
        }
        
        synchronized (lockableResourceMap) {
            for (LockableResource lockableResource : resourceGrant.getAllLockableResources()) {
                Handle lockableResourceHandle = Handle.valueOf(lockableResource);
                List<Handle> acquirerHandleList = 
                        lockableResourceMap.get(lockableResourceHandle);
                
                if (acquirerHandleList == null) {
                    acquirerHandleList = new ArrayList<Handle>();
                    lockableResourceMap.put(lockableResourceHandle, acquirerHandleList);
                }

                acquirerHandleList.add(acquirerHandle);
            }
        }
        
        synchronized (lockableResourceGrantMap) {
            for (LockableResource lockableResource : resourceGrant.getAllLockableResources()) {
                Handle lockableResourceHandle = Handle.valueOf(lockableResource);
                List<AbstractResourceGrant> resourceGrantList = 
                        lockableResourceGrantMap.get(lockableResourceHandle);
                
                if (resourceGrantList == null) {
                    resourceGrantList = new ArrayList<AbstractResourceGrant>();
                    lockableResourceGrantMap.put(lockableResourceHandle, resourceGrantList);
                }

                resourceGrantList.add(resourceGrant);
            }
        }
    }
    
    @Override
    public void persistentStored(PersistentFactoryEvent event)
            throws Exception {
        // Called for every stored LockableResource, since the listener is registered on that
        // factory. This keeps the lock manager's max holders in step with edits.
        createLockableForLockableResource((LockableResource) event.getPersistent());
    }

    @Override
    public void persistentDeleted(PersistentFactoryEvent event)
            throws Exception {
        // Do nothing
    }
}
