/*
 * Combines Set with the lazy-loading and persistent-set contracts.
 */
package com.torrotix.persistence.collections;

import java.util.Set;

public interface LazyPersistentSet<T>
        extends PersistentSet<T>, LazyPersistentCollection<T>, Set<T> {

}
