package com.torrotix.commons.util.concurrent.deferred;

/**
 * Callback run with the value of a resolved Deferred.
 */
public interface Resolved<T> {
    void run(T result);
}
