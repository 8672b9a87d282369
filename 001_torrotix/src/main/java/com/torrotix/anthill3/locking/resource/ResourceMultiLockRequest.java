package com.torrotix.anthill3.locking.resource;

import com.torrotix.anthill3.locking.MultiLockRequest;
import com.torrotix.anthill3.locking.RequestPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request for several resources at once: the {@link ResourceLockManager} grants all of them
 * together or none.
 */
public class ResourceMultiLockRequest extends MultiLockRequest<ResourceGrantedLock> {
    private final ResourceLockRequestCallback callback;
    private final List<ResourceLockRequest> requests;

    /**
     * @param data the acquirer
     * @param callback told the outcome, may be null
     */
    public ResourceMultiLockRequest(Object data, RequestPriority priority, ResourceLockRequestCallback callback,
            List<ResourceLockRequest> requests) {
        super(data, priority);
        this.callback = callback;
        this.requests = Collections.unmodifiableList(new ArrayList<ResourceLockRequest>(requests));
    }

    public List<ResourceLockRequest> getRequests() {
        return requests;
    }

    @Override
    protected void notifyGranted(List<ResourceGrantedLock> locks) {
        if (callback != null) {
            callback.success(locks);
        }
    }

    @Override
    protected void notifyFailed(Throwable cause) {
        if (callback != null) {
            callback.failure(this, cause);
        }
    }
}
