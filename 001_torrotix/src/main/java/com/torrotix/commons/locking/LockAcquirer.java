package com.torrotix.commons.locking;

/**
 * The party that asks for and holds locks.
 */
public interface LockAcquirer {

    /**
     * @return the priority of this acquirer's requests; higher values are served first, 0 is
     *         normal
     */
    public int getAcquirePriority();

    /**
     * Told once a request of this acquirer has been granted.
     *
     * @param requestCreation when the request was made, in milliseconds
     * @param requestCompletion when it was granted, in milliseconds
     * @param evaluationAttempts how often the request was evaluated before it was granted
     */
    public void logAcquisition(long requestCreation, long requestCompletion, int evaluationAttempts);
}
