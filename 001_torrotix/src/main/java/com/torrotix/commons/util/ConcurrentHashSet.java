/*
 * Stores each element as a key of a ConcurrentHashMap with Boolean.TRUE as its value, and passes
 * every set operation to that map; the other AbstractSet methods build on these overrides.
 */
package com.torrotix.commons.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set backed by a ConcurrentHashMap. Iterators are weakly consistent and never throw
 * ConcurrentModificationException. Null elements are not allowed.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<E, Boolean> map;

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap<E, Boolean>();
    }

    @Override
    public boolean add(E e) {
        // putIfAbsent makes add atomic: when two threads add the same element, only one gets true.
        // A null element makes the map throw NullPointerException.
        return map.putIfAbsent(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Iterator<E> iterator() {
        // The key set iterator supports remove, which deletes the key from the backing map.
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
