/*
 * Set that snapshots its elements and reports inserted, deleted and updated elements as sets or
 * deprecated arrays.
 */
package com.torrotix.persistence.collections;

import java.util.Set;

public interface PersistentSet<T> extends Set<T>, Fixatable, Dirtyable {
    Set<T> getInsertedSet();
    Set<T> getDeletedSet();
    Set<T> getUpdatedSet();

    @Deprecated Object[] getInsertedArray();
    @Deprecated Object[] getDeletedArray();
}
