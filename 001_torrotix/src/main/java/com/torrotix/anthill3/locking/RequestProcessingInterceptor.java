package com.torrotix.anthill3.locking;

/**
 * Runs around each pass in which a lock manager evaluates its waiting requests, on the thread
 * doing the pass.
 */
public interface RequestProcessingInterceptor {

    public void preRequestProcessingAction();

    public void postRequestProcessingAction();
}
