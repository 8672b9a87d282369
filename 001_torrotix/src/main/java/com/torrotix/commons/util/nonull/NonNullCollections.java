/*
 * The two factory methods scan every entry or item of an already-built immutable collection and
 * throw NullPointerException on the first null; otherwise they wrap it. The wrappers forward reads
 * to the wrapped collection and check only what with adds, so each copy they return is wrapped
 * again.
 */
package com.torrotix.commons.util.nonull;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.torrotix.commons.util.immutable.IImmutableMap;
import com.torrotix.commons.util.immutable.IImmutableSet;

/**
 * Wrappers of immutable collections that refuse null items, keys and values (NullPointerException
 * from with) and keep the wrapping on their changed copies.
 */
public final class NonNullCollections {

    private NonNullCollections() {
    }

    public static <K, V> IImmutableMap<K, V> nonNullImmutableMap(IImmutableMap<K, V> map) {
        // An already wrapped map comes back as is without a scan: its contents passed the check
        // when it was wrapped, and with checks every addition since.
        if (map instanceof NonNullMap) {
            return map;
        }
        // Each key and value is checked once before wrapping, so a map holding a null anywhere is
        // refused as a whole.
        for (Map.Entry<K, V> entry : map.entrySet()) {
            check(entry.getKey(), "key");
            check(entry.getValue(), "value");
        }
        return new NonNullMap<K, V>(map);
    }

    public static <E> IImmutableSet<E> nonNullImmutableSet(IImmutableSet<E> set) {
        if (set instanceof NonNullSet) {
            return set;
        }
        for (E item : set) {
            check(item, "item");
        }
        return new NonNullSet<E>(set);
    }

    private static void check(Object o, String what) {
        if (o == null) {
            throw new NullPointerException("null " + what + " not allowed");
        }
    }

    private static final class NonNullMap<K, V> extends AbstractMap<K, V> implements IImmutableMap<K, V>, Serializable {
        private final IImmutableMap<K, V> map;

        NonNullMap(IImmutableMap<K, V> map) {
            this.map = map;
        }

        /**
         * Checks before delegating, so a null never reaches the wrapped map's with, and rewraps
         * the new map so its later copies stay checked too.
         */
        public IImmutableMap<K, V> with(K key, V value) {
            check(key, "key");
            check(value, "value");
            return new NonNullMap<K, V>(map.with(key, value));
        }

        /**
         * No check is needed here: removing a key cannot add a null, so the result is just
         * rewrapped.
         */
        public IImmutableMap<K, V> without(K key) {
            return new NonNullMap<K, V>(map.without(key));
        }

        @Override
        public V get(Object key) {
            return map.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        @Override
        public int size() {
            return map.size();
        }

        /**
         * AbstractMap derives equals, hashCode and toString from this entrySet, so they match the
         * wrapped map's contents.
         */
        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            return map.entrySet();
        }
    }

    private static final class NonNullSet<E> extends AbstractSet<E> implements IImmutableSet<E> {
        private final IImmutableSet<E> set;

        NonNullSet(IImmutableSet<E> set) {
            this.set = set;
        }

        public IImmutableSet<E> with(E item) {
            check(item, "item");
            return new NonNullSet<E>(set.with(item));
        }

        public IImmutableSet<E> without(E item) {
            return new NonNullSet<E>(set.without(item));
        }

        @Override
        public boolean contains(Object o) {
            return set.contains(o);
        }

        @Override
        public Iterator<E> iterator() {
            return set.iterator();
        }

        @Override
        public int size() {
            return set.size();
        }
    }
}
