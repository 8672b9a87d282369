package com.torrotix.anthill3.locking;

import java.util.List;

/**
 * A request made to one of the lock managers. The data is the acquirer the granted locks belong
 * to; the priority decides the order in which waiting requests are served.
 *
 * @param <L> the kind of lock granted
 */
public abstract class MultiLockRequest<L extends GrantedLock> {
    private final Object data;
    private final RequestPriority priority;

    protected MultiLockRequest(Object data, RequestPriority priority) {
        this.data = data;
        this.priority = priority;
    }

    public Object getData() {
        return data;
    }

    public RequestPriority getPriority() {
        return priority;
    }

    /**
     * Tells the requester its locks.
     */
    protected abstract void notifyGranted(List<L> locks);

    /**
     * Tells the requester the request will never be granted.
     */
    protected abstract void notifyFailed(Throwable cause);
}
