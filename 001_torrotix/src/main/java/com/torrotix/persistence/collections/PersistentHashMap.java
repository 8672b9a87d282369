/*
 * Keeps a live HashMap that every Map method reads and writes, next to a read-only snapshot taken
 * at construction or at the last fixate(). The three diff methods compare the two maps by key.
 * Inserted entries have keys only in the live map, and deleted entries have keys only in the
 * snapshot. Updated entries have keys in both, where the value changed under ObjectUtil.isEqual or
 * is an AbstractPersistentDependent that reports isDirty(). isDirty() combines a size check with
 * these diffs, and only fixate() moves the snapshot.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentHashMap<K, V> implements PersistentMap<K, V>,
        Serializable {
    private static final long serialVersionUID = -6962449313699739026L;

    /**
     * Live map; every Map method below delegates to it, so only this map changes between calls to
     * fixate().
     */
    private final Map<K, V> key2value;
    /**
     * Snapshot that the diffs compare against; it is replaced as a whole by fixate() and never
     * written, since it wraps a private copy in an unmodifiable view.
     */
    private Map<K, V> original;

    public PersistentHashMap(Map<? extends K, ? extends V> sourceMap) {
        key2value = new HashMap<>(sourceMap);

        // Copies the entries, so later puts on the live map do not reach the snapshot; the value
        // objects themselves are shared references, not clones.
        Map<K, V> original = new HashMap<>(key2value);
        this.original = Collections.unmodifiableMap(original);
    }

    public PersistentHashMap() {
        key2value = new HashMap<>();
        original = Collections.unmodifiableMap(new HashMap<K, V>());
    }

    /**
     * Only keys present in both maps are examined; keys only in the live map belong to
     * getInsertedArray(). Example: snapshot {a=1}, live {a=2} gives [a=2].
     */
    public MapEntry<K, V>[] getUpdatedArray() {
        List<Map.Entry<K, V>> updatedEntries = new ArrayList<>();
        for (Map.Entry<K, V> entry : key2value.entrySet()) {
            K key = entry.getKey();
            if (original.containsKey(key)) {

                V value = entry.getValue();
                V oldValue = original.get(key);
                if (!ObjectUtil.isEqual(value, oldValue)) {
                    // The entry with the same key in the original map has a
                    // different value.
                    updatedEntries.add(new MapEntry<>(entry));
                    continue;
                }

                // Reached only when the values compare equal; because both maps hold the same
                // value object, a change made inside it is invisible to equality, so its isDirty()
                // is asked.
                if (value instanceof AbstractPersistentDependent) {
                    // For the entries with the same key in the original map, if
                    // they have the same values, need to check with isDirty()
                    // in order to avoid missing updates.
                    if (((AbstractPersistentDependent) value).isDirty()) {
                        updatedEntries.add(new MapEntry<>(entry));
                    }
                }
            }
        }
        // The raw zero-length MapEntry array only fixes the element type; the list's size decides
        // the length.
        return updatedEntries.toArray(new MapEntry[0]);
    }

    @SuppressWarnings("unchecked")
    public MapEntry<K, V>[] getInsertedArray() {
        // Works on a copy, because removing through keySet() drops whole entries and must not
        // touch the live map. Example: snapshot {a,b}, live {b,c} gives [c].
        Map<K, V> key2valueCopy = new HashMap<>(key2value);
        key2valueCopy.keySet().removeAll(original.keySet());

        List<Map.Entry<K, V>> mapEntryList = new ArrayList<>();
        Iterator<Map.Entry<K, V>> itr = key2valueCopy.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<K, V> entry = itr.next();
            mapEntryList.add(new MapEntry<>(entry));
        }

        MapEntry<K, V>[] result = new MapEntry[mapEntryList.size()];
        result = mapEntryList.toArray(result);

        return result;
    }

    @SuppressWarnings("unchecked")
    public MapEntry<K, V>[] getDeletedArray() {
        // Mirror of the inserted case: snapshot {a,b}, live {b,c} gives [a], carrying the value
        // held in the snapshot.
        Map<K, V> originalCopy = new HashMap<>(original);
        originalCopy.keySet().removeAll(key2value.keySet());

        List<Map.Entry<K, V>> mapEntryList = new ArrayList<>();
        Iterator<Map.Entry<K, V>> itr = originalCopy.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<K, V> entry = itr.next();
            mapEntryList.add(new MapEntry<>(entry));
        }

        MapEntry<K, V>[] result = new MapEntry[mapEntryList.size()];
        result = mapEntryList.toArray(result);

        return result;
    }

    @Override
    public void fixate() {
        // After this, insertions and deletions read as empty; updates then list only values whose
        // isDirty() is still true.
        original = Collections.unmodifiableMap(new HashMap<>(key2value));
    }

    @Override
    public int size() {
        return key2value.size();
    }

    @Override
    public void clear() {
        // Only the live map is cleared, so every key from the snapshot then shows up in
        // getDeletedArray().
        key2value.clear();
    }

    @Override
    public boolean isEmpty() {
        return key2value.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return key2value.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return key2value.containsValue(value);
    }

    @Override
    public Collection<V> values() {
        // The returned views are backed by the live map, so edits made through them count as
        // changes in the diffs.
        return key2value.values();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> t) {
        key2value.putAll(t);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return key2value.entrySet();
    }

    @Override
    public Set<K> keySet() {
        return key2value.keySet();
    }

    @Override
    public V get(Object key) {
        return key2value.get(key);
    }

    @Override
    public V remove(Object key) {
        return key2value.remove(key);
    }

    @Override
    public V put(K key, V value) {
        return key2value.put(key, value);
    }

    @Override
    public boolean isDirty() {
        // Different sizes mean some key was inserted or deleted. Equal sizes can still hide one
        // insertion paired with one deletion, so the diffs run next.
        if (this.size() != original.size()) {
            return true;
        }

        return (getInsertedArray().length != 0) || (getDeletedArray().length != 0) || (getUpdatedArray().length != 0);
    }

}
