/*
 * Follows the same lazy scheme as the hash-set variant, but backed by PersistentLinkedHashSet and
 * with no owner handling. Elements come from the constructor or, on first use, from a Delegate run
 * by the current UnitOfWork. size, iterator and add go through getSet, which calls initialize, and
 * AbstractSet builds the other Set operations on them, so ordinary use performs the fetch. The
 * change getters, isDirty and fixate check isInitialized first so an unfetched set reports no
 * changes.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LazyPersistentLinkedHashSet<E> extends AbstractSet<E>
                                            implements LazyPersistentSet<E>,
                                                       Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null for sets built from elements; initialize then creates an empty set.
     */
    final Delegate delegate;
    /**
     * The loaded set; null means not yet fetched, which is what isInitialized tests.
     */
    PersistentSet<E> set;

    /**
     * Starts already initialized with an empty set, so no delegate is ever run.
     */
    public LazyPersistentLinkedHashSet() {
        this(Collections.<E>emptySet());
    }

    public <F extends E> LazyPersistentLinkedHashSet(Collection<F> collection) {
        this.delegate = null;
        set = new PersistentLinkedHashSet<E>(collection);
    }

    public <F extends E> LazyPersistentLinkedHashSet(F[] sourceArray) {
        this(Arrays.asList(sourceArray));
    }

    public LazyPersistentLinkedHashSet(Delegate delegate) {
        this.delegate = delegate;
        set = null;
    }

    protected PersistentSet<E> getSet() {
        initialize();
        return set;
    }

    public boolean isInitialized() {
        return set != null;
    }

    /**
     * The null test on set keeps the fetch to one run; a thrown fetch leaves it null so the next
     * access retries.
     */
    public void initialize() {
        if (!isInitialized()) {
            if (delegate == null) {
                set = new PersistentLinkedHashSet<E>(Collections.<E>emptySet());
            } else {
                set = new PersistentLinkedHashSet<E>(executeDelegate(delegate));
            }
        }
    }

    @Override
    public int size() {
        return getSet().size();
    }

    @Override
    public Iterator<E> iterator() {
        return getSet().iterator();
    }

    /**
     * AbstractCollection.add throws UnsupportedOperationException, so adding is forwarded to the
     * loaded set.
     */
    @Override
    public boolean add(E o) {
        return getSet().add(o);
    }

    /**
     * Nothing to reset before a fetch, so this does not trigger one.
     */
    public void fixate() {
        if (isInitialized()) {
            getSet().fixate();
        }
    }

    public Set<E> getDeletedSet() {
        // An unfetched set cannot have changed, so Collections.emptySet is returned without
        // running the delegate.
        if (!isInitialized()) {
            return Collections.emptySet();
        }
        return getSet().getDeletedSet();
    }

    public Set<E> getInsertedSet() {
        if (!isInitialized()) {
            return Collections.emptySet();
        }
        return getSet().getInsertedSet();
    }

    public Set<E> getUpdatedSet() {
        if (!isInitialized()) {
            return Collections.emptySet();
        }
        return getSet().getUpdatedSet();
    }

    @Deprecated
    public Object[] getDeletedArray() {
        // A new zero-length array stands for no deletions when nothing has been fetched.
        if (!isInitialized()) {
            return new Object[0];
        }
        return getSet().getDeletedArray();
    }

    @Deprecated
    public Object[] getInsertedArray() {
        if (!isInitialized()) {
            return new Object[0];
        }
        return getSet().getInsertedArray();
    }

    /**
     * Short-circuits so an unfetched set reports clean without running the delegate.
     */
    public boolean isDirty() {
        return isInitialized() && getSet().isDirty();
    }

    @SuppressWarnings("unchecked")
    List<E> executeDelegate(Delegate delegate) {
        try {
            Object result = UnitOfWork.getCurrent().executeDelegate(delegate);
            // Only a List or an array result is accepted here; any other type, including a
            // non-List Collection, fails the array cast with a ClassCastException.
            if (List.class.isInstance(result)) {
                return (List<E>) result;
            } else {
                return Arrays.asList((E []) result);
            }
        }
        catch (PersistenceException e) {
            // Rethrown unchecked because Set methods cannot declare the checked persistence
            // exception.
            throw new PersistenceRuntimeException(e);
        }
    }
}
