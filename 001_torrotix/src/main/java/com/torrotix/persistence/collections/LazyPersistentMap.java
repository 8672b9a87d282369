/*
 * Adds a loaded-state query and explicit load trigger to PersistentMap.
 */
package com.torrotix.persistence.collections;

public interface LazyPersistentMap<K, V> extends PersistentMap<K, V> {

    boolean isInitialized();

    void initialize();
}
