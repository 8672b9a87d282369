package com.torrotix.commons.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for the empty string. Whitespace is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Trims the string; a null or a string that trims to nothing gives null.
     */
    public static String trimToNull(String s) {
        return StringUtils.trimToNull(s);
    }

    /**
     * Cuts the string to at most maxLength characters. Null stays null.
     */
    public static String trimToLength(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        return s.substring(0, maxLength);
    }

    /**
     * Compares ignoring case, with null before any non-null string.
     */
    public static int compareIgnoreCase(String a, String b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareToIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null) {
            return false;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Replaces every occurrence of search in s by replacement (literally, no patterns).
     */
    public static String replace(String s, String search, String replacement) {
        return StringUtils.replace(s, search, replacement);
    }

    /**
     * Same as replace.
     */
    public static String stringReplace(String s, String search, String replacement) {
        return replace(s, search, replacement);
    }

    /**
     * Joins the items with the separator between them; null items are written as empty.
     */
    public static String join(Object[] items, String separator) {
        return StringUtils.join(items, separator);
    }

    /**
     * Moves the non-empty strings of array[start..end) to the front of that range, keeping their
     * order, and returns how many there are. The rest of the range is set to null.
     */
    public static int filterEmpty(String[] array, int start, int end) {
        int out = start;
        for (int i = start; i < end; i++) {
            if (!isEmpty(array[i])) {
                array[out++] = array[i];
            }
        }
        for (int i = out; i < end; i++) {
            array[i] = null;
        }
        return out - start;
    }
}
