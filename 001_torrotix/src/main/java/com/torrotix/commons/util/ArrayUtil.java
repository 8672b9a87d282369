package com.torrotix.commons.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Random;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private static final int MIN_CAPACITY = 16;

    private ArrayUtil() {
    }

    /**
     * A shallow copy of the array; null for null.
     */
    public static <T> T[] copy(T[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * A new array of the given component type holding the non-null items in order; null for null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyNonNull(T[] array, Class<T> type) {
        if (array == null) {
            return null;
        }
        int count = 0;
        for (T item : array) {
            if (item != null) {
                count++;
            }
        }
        T[] result = (T[]) Array.newInstance(type, count);
        int i = 0;
        for (T item : array) {
            if (item != null) {
                result[i++] = item;
            }
        }
        return result;
    }

    /**
     * The buffer if it has room for extra more values after the first len, otherwise a larger
     * copy of it (at least double the size, at least 16). A null buffer gives a new one.
     */
    public static long[] ensure(long[] buf, int len, int extra) {
        int needed = len + extra;
        if (buf == null) {
            return new long[Math.max(MIN_CAPACITY, needed)];
        }
        if (buf.length >= needed) {
            return buf;
        }
        return Arrays.copyOf(buf, Math.max(Math.max(MIN_CAPACITY, buf.length * 2), needed));
    }

    /**
     * The first len values of the buffer, in an array of exactly that length (the buffer itself
     * if it already has that length). A null buffer counts as empty.
     */
    public static long[] resize(long[] buf, int len) {
        if (buf == null) {
            return new long[len];
        }
        if (buf.length == len) {
            return buf;
        }
        return Arrays.copyOf(buf, len);
    }

    /**
     * Shuffles array[start..end) in place (Fisher-Yates).
     */
    public static void shuffle(Random random, long[] array, int start, int end) {
        for (int i = end - 1; i > start; i--) {
            int j = start + random.nextInt(i - start + 1);
            long tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }
}
