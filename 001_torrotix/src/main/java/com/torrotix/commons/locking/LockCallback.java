package com.torrotix.commons.locking;

/**
 * Told the outcome of an asynchronous lock request. Exactly one method is called per request.
 */
public interface LockCallback {

    /**
     * @return the acquirer the request is made for
     */
    public LockAcquirer getAcquirer();

    public void lockAcquired(Lock lock);

    /**
     * The request was not granted within its timeout.
     */
    public void timeOut();

    public void deadlock();

    /**
     * The request was aborted before it was granted.
     */
    public void abort();

    public void inactive();
}
