/*
 * Map that snapshots its entries and reports those updated, inserted or deleted since then.
 */
package com.torrotix.persistence.collections;

import java.util.Map;

public interface PersistentMap<K, V> extends Map<K, V>, Fixatable, Dirtyable {
    MapEntry<K, V>[] getUpdatedArray();
    MapEntry<K, V>[] getInsertedArray();
    MapEntry<K, V>[] getDeletedArray();
}
