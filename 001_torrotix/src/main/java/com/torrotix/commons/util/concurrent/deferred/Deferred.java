package com.torrotix.commons.util.concurrent.deferred;

import java.util.concurrent.Future;

/**
 * A result that becomes available later: it is resolved with a value, rejected with a cause, or
 * cancelled, once. Callbacks added with then run when it is resolved and callbacks added with fail
 * when it is rejected; a callback added after that runs at once on the adding thread. A cancelled
 * Deferred runs neither.
 */
public interface Deferred<T> extends Future<T> {

    Deferred<T> then(Resolved<? super T> callback);

    Deferred<T> fail(Rejected callback);

    /**
     * Resolves with the value; false if already settled.
     */
    boolean resolve(T value);

    /**
     * Rejects with the cause; false if already settled.
     */
    boolean reject(Throwable cause);
}
