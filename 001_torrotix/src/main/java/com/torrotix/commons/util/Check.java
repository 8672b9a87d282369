/*
 * Each check returns its argument unchanged, so a call can sit inline in an assignment or a
 * constructor argument.
 */
package com.torrotix.commons.util;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class Check {

    private Check() {
    }

    public static <T> T nonNull(T value) {
        return nonNull(value, "value");
    }

    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    public static String nonBlank(String value, String name) {
        // Blank means null, empty or only whitespace by String.trim; the value is returned
        // untrimmed, so "  a " passes and comes back as it was.
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
