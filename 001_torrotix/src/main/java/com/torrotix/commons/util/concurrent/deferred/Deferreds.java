package com.torrotix.commons.util.concurrent.deferred;

/**
 * Factory methods for Deferreds.
 */
public final class Deferreds {

    private Deferreds() {
    }

    /**
     * A Deferred already resolved with the value.
     */
    public static <T> Deferred<T> resolved(T value) {
        BasicDeferred<T> result = new BasicDeferred<T>();
        result.resolve(value);
        return result;
    }
}
