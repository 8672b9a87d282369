/*
 * Holds a fixed candidate list, so getRequests returns the same agents at every evaluation of the
 * request.
 */
package com.torrotix.anthill3.locking.agent;

import com.torrotix.anthill3.locking.RequestPriority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An agent request whose candidates are fixed when it is made.
 */
public class StaticAgentMultiLockRequest extends AgentMultiLockRequest {
    private final List<AgentLockRequest> requests;

    public StaticAgentMultiLockRequest(Object data, RequestPriority priority, AgentLockRequestCallback callback,
            AgentLockRequest[] requests) {
        this(data, priority, callback, Arrays.asList(requests));
    }

    public StaticAgentMultiLockRequest(Object data, RequestPriority priority, AgentLockRequestCallback callback,
            List<AgentLockRequest> requests) {
        super(data, priority, callback);
        // The list is copied once, so later changes to the caller's list or array do not alter the
        // candidates.
        this.requests = Collections.unmodifiableList(new ArrayList<AgentLockRequest>(requests));
    }

    @Override
    public List<AgentLockRequest> getRequests() {
        return requests;
    }
}
