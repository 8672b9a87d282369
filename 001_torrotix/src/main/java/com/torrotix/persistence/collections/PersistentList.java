/*
 * List that snapshots its contents and reports positional updates, insertions and deletions since
 * then.
 */
package com.torrotix.persistence.collections;

import java.util.List;

public interface PersistentList<T> extends List<T>, Fixatable, Dirtyable {
    ListEntry<T>[] getArray();
    ListEntry<T>[] getUpdatedArray();
    ListEntry<T>[] getInsertedArray();
    ListEntry<T>[] getDeletedArray();
}
