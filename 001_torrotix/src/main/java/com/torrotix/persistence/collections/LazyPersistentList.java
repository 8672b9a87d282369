/*
 * Combines List with the lazy-loading and persistent-list contracts.
 */
package com.torrotix.persistence.collections;

import java.util.List;

public interface LazyPersistentList<E>
        extends LazyPersistentCollection<E>, PersistentList<E>, List<E> {

}
