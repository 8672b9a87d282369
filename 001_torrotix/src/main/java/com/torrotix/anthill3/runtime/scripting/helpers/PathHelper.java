package com.torrotix.anthill3.runtime.scripting.helpers;

/**
 * Path utilities for scripts and steps.
 */
public final class PathHelper {
    /**
     * Characters that cannot appear in a file name on common file systems.
     */
    private static final String UNSAFE_CHARS = "/\\:*?\"<>|";

    private PathHelper() {
    }

    /**
     * Turns a name into one usable as a single file or directory name: surrounding whitespace is
     * trimmed, path separators, characters Windows forbids and control characters become '_', and a
     * name made only of dots (such as "..") becomes empty. Null gives null. For example,
     * "Unit Tests: a/b" becomes "Unit Tests_ a_b".
     */
    public static String makeSafe(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        StringBuilder result = new StringBuilder(trimmed.length());
        boolean onlyDots = true;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (UNSAFE_CHARS.indexOf(c) >= 0 || Character.isISOControl(c)) {
                c = '_';
            }
            if (c != '.') {
                onlyDots = false;
            }
            result.append(c);
        }
        return onlyDots ? "" : result.toString();
    }
}
