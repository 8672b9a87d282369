package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request for resources named directly. Built from a single resource it locks that resource,
 * shared or exclusive; built from a list it locks any one of the listed resources exclusively.
 */
public class SimpleResourceRequest implements ResourceRequest {
    private static final long serialVersionUID = 1L;

    private final long orderingTime;
    private final List<Resource> resources;
    private final boolean exclusive;

    public SimpleResourceRequest(long orderingTime, List<? extends Resource> resources) {
        this.orderingTime = orderingTime;
        this.resources = new ArrayList<Resource>(resources);
        this.exclusive = true;
    }

    public SimpleResourceRequest(long orderingTime, Resource resource, boolean exclusive) {
        this.orderingTime = orderingTime;
        this.resources = new ArrayList<Resource>(Collections.singletonList(resource));
        this.exclusive = exclusive;
    }

    public long getOrderingTime() {
        return orderingTime;
    }

    public boolean isComposite() {
        return false;
    }

    public int getNumberToLock() {
        return 1;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public List<Resource> getResources() {
        return Collections.unmodifiableList(resources);
    }

    public List<ResourceRequest> getRequests() {
        return Collections.emptyList();
    }
}
