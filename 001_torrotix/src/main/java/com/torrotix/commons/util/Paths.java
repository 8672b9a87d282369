package com.torrotix.commons.util;

/**
 * Helpers for relative, '/'-separated paths.
 */
public final class Paths {

    private Paths() {
    }

    /**
     * Turns backslashes into '/' and runs of '/' into one.
     */
    public static String cleanSeparators(String path) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * True if the path stays below the directory it is resolved against: it is not absolute, has
     * no drive letter and no ".." segment.
     */
    public static boolean isSafe(String path) {
        String clean = cleanSeparators(path);
        if (clean.startsWith("/") || clean.matches("^[A-Za-z]:.*")) {
            return false;
        }
        for (String segment : clean.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
