package com.torrotix.commons.util.lazy;

/**
 * A reference whose value is computed by initialValue on the first get, once, even when several
 * threads call get at the same time. A null value counts as computed too.
 */
public abstract class SafeLazyFinalReference<T> {

    private final Object lock = new Object();
    private volatile boolean initialized = false;
    private T value;

    protected SafeLazyFinalReference() {
    }

    public T get() {
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    value = initialValue();
                    initialized = true;
                }
            }
        }
        return value;
    }

    protected abstract T initialValue();
}
