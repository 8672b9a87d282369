package com.torrotix.commons.util.concurrent.deferred;

/**
 * Callback run with the cause of a rejected Deferred.
 */
public interface Rejected {
    void run(Throwable cause);
}
