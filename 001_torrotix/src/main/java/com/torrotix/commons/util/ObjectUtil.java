package com.torrotix.commons.util;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Null-safe helpers for comparing, cloning and copying objects.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Two nulls are equal, a null and a non-null are not. Arrays are compared element by element
     * (deeply); everything else through equals.
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[] {a}, new Object[] {b});
        }
        return a.equals(b);
    }

    /**
     * Compares two values with null sorting before any non-null value.
     */
    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        return ObjectUtils.compare(a, b, false);
    }

    /**
     * A copy of the given object: arrays are copied shallowly, other Cloneable objects go through
     * their clone method. Null stays null; an object that cannot be cloned is returned as it is.
     */
    public static <T> T clone(T obj) {
        if (obj == null) {
            return null;
        }
        T result = ObjectUtils.clone(obj);
        return result == null ? obj : result;
    }

    /**
     * Copies the first newLength items of original into a new array of the given array type.
     */
    public static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
        return Arrays.copyOf(original, newLength, newType);
    }
}
