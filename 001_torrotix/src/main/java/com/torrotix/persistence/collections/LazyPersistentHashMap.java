/*
 * Presents a PersistentHashMap as a java.util.Map whose contents are either supplied up front or
 * fetched on first access by handing a Delegate to the current UnitOfWork. Map reads and writes
 * reach the inner map through entrySet and put, which both call getMap and so initialize, making
 * the first access perform the fetch. isDirty, fixate and the updated, inserted and deleted entry
 * getters test isInitialized first and treat an unfetched map as unchanged. When an owner is
 * supplied, each key and value that is a PersistentDependent receives it right after the fetch.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class LazyPersistentHashMap<K, V> extends AbstractMap<K, V>
                                         implements PersistentMap<K, V>,
                                                    Serializable,
                                                    LazyPersistentMap<K, V> {

    private static final long serialVersionUID = 0L;
    /**
     * Null for maps built from a source map; initialize then creates an empty map.
     */
    private Delegate delegate = null;
    private PersistentDependentOwner owner = null;
    /**
     * The loaded map; null means not yet fetched, which is what isInitialized tests.
     */
    private PersistentHashMap<K, V> key2Value = null;

    /**
     * Starts already initialized with an empty map, so no delegate is ever run.
     */
    public LazyPersistentHashMap() {
        this(Collections.<K, V>emptyMap());
    }

    public LazyPersistentHashMap(Map<? extends K, ? extends V> sourceMap) {
        this.delegate = null;
        key2Value = new PersistentHashMap<>(sourceMap);
    }

    public LazyPersistentHashMap(Delegate delegate) {
        this.delegate = delegate;
        key2Value = null;
    }

    public LazyPersistentHashMap(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
    }

    protected PersistentHashMap<K, V> getMap() {
        initialize();
        return key2Value;
    }

    public boolean isInitialized() {
        return key2Value != null;
    }

    /**
     * The null test on key2Value keeps the fetch to one run; a thrown fetch leaves it null so a
     * later access retries.
     */
    public void initialize() {
        if (!isInitialized()) {
            if (delegate == null) {
                key2Value = new PersistentHashMap<K, V>();
            } else {
                key2Value = new PersistentHashMap<K, V>(executeDelegate(delegate));
            }

            if (owner != null) {
                // Both sides of each entry are checked; an entry with a plain key and a dependent
                // value passes the owner to the value only.
                Set<Map.Entry<K, V>> entrySet = key2Value.entrySet();
                if (entrySet != null) {
                    for (Map.Entry<K, V> entry : entrySet) {
                        K key = entry.getKey();
                        if (key != null
                        && key instanceof PersistentDependent) {
                            ((PersistentDependent)key).setOwner(owner);
                        }
                        V value = entry.getValue();
                        if (value != null
                        && value instanceof PersistentDependent) {
                            ((PersistentDependent)value).setOwner(owner);
                        }
                    }
                }
            }
        }
    }

    public MapEntry<K, V>[] getUpdatedArray() {
        // An unfetched map cannot have changed, so a fresh zero-length array is returned without
        // running the delegate.
        if (!isInitialized()) {
            return newMapEntryArray();
        }
        return getMap().getUpdatedArray();
    }

    public MapEntry<K, V>[] getInsertedArray() {
        if (!isInitialized()) {
            return newMapEntryArray();
        }
        return getMap().getInsertedArray();
    }

    public MapEntry<K, V>[] getDeletedArray() {
        if (!isInitialized()) {
            return newMapEntryArray();
        }
        return getMap().getDeletedArray();
    }

    /**
     * Nothing to reset before a fetch, so this does not trigger one.
     */
    public void fixate() {
        if (isInitialized()) {
            getMap().fixate();
        }
    }

    /**
     * Short-circuits so an unfetched map reports clean without running the delegate.
     */
    public boolean isDirty() {
        return isInitialized() && getMap().isDirty();
    }

    /**
     * AbstractMap derives get, size, containsKey, remove and iteration from this entry set, so
     * each of them triggers the fetch.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return getMap().entrySet();
    }

    /**
     * AbstractMap.put throws UnsupportedOperationException, so writes must be routed to the loaded
     * map here.
     */
    @Override
    public V put(K key, V value) {
        return getMap().put(key, value);
    }

    @SuppressWarnings("unchecked")
    MapEntry<K, V>[] newMapEntryArray() {
        return new MapEntry[0];
    }

    @SuppressWarnings("unchecked")
    Map<K, V> executeDelegate(Delegate delegate) {
        try {
            // Unchecked cast: the delegate must yield a Map; unlike the list and set variants, no
            // List or array result is accepted, and any other type fails with a
            // ClassCastException.
            return (Map<K, V>) UnitOfWork.getCurrent().executeDelegate(delegate);
        }
        catch (PersistenceException e) {
            // Rethrown unchecked because Map methods cannot declare the checked persistence
            // exception.
            throw new PersistenceRuntimeException(e);
        }
    }
}
