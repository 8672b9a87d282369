package com.torrotix.commons.locking;

import java.io.Serializable;
import java.util.List;

/**
 * What a lock request asks for. A simple request names resources and how many of them to lock; a
 * composite request names sub-requests and how many of those to satisfy.
 */
public interface ResourceRequest extends Serializable {

    /**
     * @return the time the request orders by among requests of equal priority; earlier is first
     */
    public long getOrderingTime();

    public boolean isComposite();

    /**
     * @return how many resources (or, if composite, sub-requests) must be locked; a number that is
     *         not below 1 and not above the count means all of them
     */
    public int getNumberToLock();

    public boolean isExclusive();

    public List<? extends Resource> getResources();

    public List<? extends ResourceRequest> getRequests();
}
