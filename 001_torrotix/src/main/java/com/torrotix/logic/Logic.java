package com.torrotix.logic;

import java.io.IOException;

/**
 * Combines criteria. Pre-condition and post-process scripts import this package to build their
 * results.
 */
public final class Logic {
    private Logic() {
    }

    /**
     * @return a criteria that matches exactly when criteria does not
     */
    public static <T> Criteria<T> not(final Criteria<T> criteria) {
        return new Criteria<T>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean matches(T object)
            throws IOException {
                boolean result = !criteria.matches(object);
                setResultMessage("not (" + criteria.getResultMessage() + ") was " + result);
                return result;
            }
        };
    }
}
