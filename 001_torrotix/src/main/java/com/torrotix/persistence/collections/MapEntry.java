package com.torrotix.persistence.collections;

import java.io.Serializable;
import java.util.Map;

/**
 * Read-only copy of one key/value pair of a persistent map, as reported by the inserted, updated
 * and deleted arrays. Later changes to the map do not reach it.
 */
public class MapEntry<K, V> implements Map.Entry<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public MapEntry(Map.Entry<? extends K, ? extends V> entry) {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * The entry is a snapshot, so it cannot write back into the map.
     */
    public V setValue(V value) {
        throw new UnsupportedOperationException("MapEntry is read-only");
    }

    /**
     * Equal to any Map.Entry with equal key and value, as Map.Entry requires.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
        return (key == null ? that.getKey() == null : key.equals(that.getKey()))
            && (value == null ? that.getValue() == null : value.equals(that.getValue()));
    }

    @Override
    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
