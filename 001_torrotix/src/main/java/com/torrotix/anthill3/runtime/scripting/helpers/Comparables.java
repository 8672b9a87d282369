/*
 * Provides comparison predicates, min and max over raw Comparables, and two sentinels that sort
 * above and below every other value. Each helper calls compareTo on its first argument, so a
 * sentinel works when it is the first operand; a value such as an Integer compared against a
 * sentinel would throw ClassCastException.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

final class Comparables {
    /**
     * Compares greater than any object except itself, including NEG_INF; equality is by identity
     * only.
     */
    static final Comparable INF = new Comparable() {
        @Override
        public int compareTo(Object o) {
            int result = 1;
            if (o == INF) {
                result = 0;
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public String toString() {
            return "INF";
        }
    };

    /**
     * Compares less than any object except itself, including INF.
     */
    static final Comparable NEG_INF = new Comparable() {
        @Override
        public int compareTo(Object o) {
            int result = -1;
            if (o == NEG_INF) {
                result = 0;
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public String toString() {
            return "-INF";
        }
    };

    static boolean eq(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) == 0;
    }

    static boolean ge(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) >= 0;
    }

    static boolean gt(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) > 0;
    }

    static boolean le(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) <= 0;
    }

    static boolean lt(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) < 0;
    }

    /**
     * Ties keep the earlier element: max(c1, c2) returns c1 when they compare equal, so max over
     * [2, 7a, 7b] returns 7a. An empty collection is rejected with IllegalArgumentException.
     */
    static Comparable max(Collection comparables) {
        if (comparables.isEmpty()) {
            throw new IllegalArgumentException("comparables is empty");
        }

        Iterator i = comparables.iterator();
        Comparable max = (Comparable) i.next();
        while (i.hasNext()) {
            max = max(max, (Comparable) i.next());
        }

        return max;
    }

    static Comparable max(Comparable c1, Comparable c2) {
        return (c1.compareTo(c2) >= 0) ? c1 : c2;
    }

    static Comparable max(Comparable comparables[]) {
        return max(Arrays.asList(comparables));
    }

    /**
     * Ties also keep the earlier element here, because min(c1, c2) returns c1 when they compare
     * equal.
     */
    static Comparable min(Collection comparables) {
        if (comparables.isEmpty()) {
            throw new IllegalArgumentException("comparables is empty");
        }

        Iterator i = comparables.iterator();
        Comparable min = (Comparable) i.next();
        while (i.hasNext()) {
            min = min(min, (Comparable) i.next());
        }

        return min;
    }

    static Comparable min(Comparable c1, Comparable c2) {
        return (c1.compareTo(c2) <= 0) ? c1 : c2;
    }

    static Comparable min(Comparable comparables[]) {
        return min(Arrays.asList(comparables));
    }

    static boolean ne(Comparable c1, Comparable c2) {
        return c1.compareTo(c2) != 0;
    }

    private Comparables() {
    }
}
