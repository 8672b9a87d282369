/*
 * Adds a loaded-state query and an explicit load trigger to Collection.
 */
package com.torrotix.persistence.collections;

import java.util.Collection;

public interface LazyPersistentCollection<T> extends Collection<T> {

    boolean isInitialized();

    void initialize();
}
