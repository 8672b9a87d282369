package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.MultiLockRequest;
import com.torrotix.anthill3.locking.RequestPriority;

import java.util.List;

/**
 * A request for any one of several agents: the {@link AgentLockManager} grants the candidate it
 * weighs best among those it can grant.
 */
public abstract class AgentMultiLockRequest extends MultiLockRequest<AgentGrantedLock> {
    private final AgentLockRequestCallback callback;

    /**
     * @param data the acquirer
     * @param callback told the outcome, may be null
     */
    protected AgentMultiLockRequest(Object data, RequestPriority priority, AgentLockRequestCallback callback) {
        super(data, priority);
        this.callback = callback;
    }

    /**
     * @return the candidates, asked again each time the request is evaluated
     */
    public abstract List<AgentLockRequest> getRequests();

    public AgentLockRequestCallback getCallback() {
        return callback;
    }

    @Override
    protected void notifyGranted(List<AgentGrantedLock> locks) {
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
