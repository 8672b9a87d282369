/*
 * Immutable map whose with and without build a changed copy of a private HashMap. They return this
 * when the change would make no difference. The HashMap is reachable only through an unmodifiable
 * wrapper, so the mutators inherited from AbstractMap, and removals through the entry views, throw
 * UnsupportedOperationException.
 */
package com.torrotix.commons.util.immutable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An IImmutableMap backed by a private HashMap; each change copies it.
 */
public final class ImmutableHashMap<K, V> extends AbstractMap<K, V> implements IImmutableMap<K, V>, Serializable {

    /**
     * One empty instance is shared by every caller of empty().
     */
    private static final ImmutableHashMap<Object, Object> EMPTY =
            new ImmutableHashMap<Object, Object>(new HashMap<Object, Object>());

    @SuppressWarnings("unchecked")
    public static <K, V> ImmutableHashMap<K, V> empty() {
        // The cast holds for any K and V because the shared instance has no entries and can never
        // gain any.
        return (ImmutableHashMap<K, V>) EMPTY;
    }

    private final Map<K, V> map;

    private ImmutableHashMap(HashMap<K, V> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    public ImmutableHashMap<K, V> with(K key, V value) {
        // containsKey separates a key mapped to null from an absent key. For example,
        // {a=null}.with(a, null) returns this, while {}.with(a, null) copies and adds the entry.
        if (map.containsKey(key) && (value == null ? map.get(key) == null : value.equals(map.get(key)))) {
            return this;
        }
        HashMap<K, V> copy = new HashMap<K, V>(map);
        copy.put(key, value);
        return new ImmutableHashMap<K, V>(copy);
    }

    /**
     * Removing an absent key returns this unchanged instead of copying.
     */
    public ImmutableHashMap<K, V> without(K key) {
        if (!map.containsKey(key)) {
            return this;
        }
        HashMap<K, V> copy = new HashMap<K, V>(map);
        copy.remove(key);
        return new ImmutableHashMap<K, V>(copy);
    }

    /**
     * Delegated to keep the HashMap's hashed lookup instead of AbstractMap's scan over the entry
     * set.
     */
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
     * The entry set comes from the unmodifiable wrapper, so setValue and iterator removal throw.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
