/*
 * Presents a PersistentHashSet as a java.util.Set whose elements are either given at construction
 * or fetched on first use by handing a Delegate to the current UnitOfWork. size, iterator and add
 * call getSet, which calls initialize, and AbstractSet builds the other Set operations on those
 * three, so any ordinary use performs the fetch. The change getters, isDirty and fixate check
 * isInitialized first and report an unfetched set as having no changes. After a fetch, elements
 * that are PersistentDependent get the owner passed at construction, if any.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LazyPersistentHashSet<E> extends AbstractSet<E>
                                      implements LazyPersistentSet<E>,
                                                 Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null for sets built from elements; initialize then creates an empty set.
     */
    final Delegate delegate;
    private PersistentDependentOwner owner = null;
    /**
     * The loaded set; null means not yet fetched, which is what isInitialized tests.
     */
    PersistentSet<E> set;

    /**
     * Starts already initialized with an empty set, so no delegate is ever run.
     */
    public LazyPersistentHashSet() {
        this(Collections.<E>emptySet());
    }

    /**
     * The given elements are copied into a new PersistentHashSet, which becomes the loaded set at
     * once.
     */
    public <F extends E> LazyPersistentHashSet(Collection<F> collection) {
        this.delegate = null;
        set = new PersistentHashSet<E>(collection);
    }

    public <F extends E> LazyPersistentHashSet(F[] sourceArray) {
        this(Arrays.asList(sourceArray));
    }

    public LazyPersistentHashSet(Delegate delegate) {
        this.delegate = delegate;
        set = null;
    }

    public LazyPersistentHashSet(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
    }

    protected PersistentSet<E> getSet() {
        initialize();
        return set;
    }

    public boolean isInitialized() {
        return set != null;
    }

    /**
     * The null test on set keeps the fetch to one run; if the delegate throws, set stays null and
     * the next access retries.
     */
    public void initialize() {
        if (!isInitialized()) {
            if (delegate == null) {
                set = new PersistentHashSet<E>();
            } else {
                set = new PersistentHashSet<E>(executeDelegate(delegate));
            }

            if (owner != null) {
                // Only elements present at fetch time receive the owner; elements added later
                // through add are not given it here.
                for (E entry : set) {
                    if (entry != null
                    && entry instanceof PersistentDependent) {
                        ((PersistentDependent)entry).setOwner(owner);
                    }
                }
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
     * AbstractCollection.add throws UnsupportedOperationException, so adding must be forwarded to
     * the loaded set.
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
        // Returns a new zero-length array for an unfetched set, matching the empty-set answer of
        // getDeletedSet.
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
            // Three result shapes are accepted: a List is used as is, any other Collection is
            // copied into an ArrayList, and anything else is cast to an element array for
            // Arrays.asList.
            if (List.class.isInstance(result)) {
                return (List<E>) result;
            } else if (Collection.class.isInstance(result)) {
                return new ArrayList<E>((Collection<? extends E>) result);
            } else {
                return Arrays.asList((E []) result);
            }
        }
        catch (PersistenceException e) {
            // Rethrown unchecked because Set methods such as size and add cannot declare the
            // checked persistence exception.
            throw new PersistenceRuntimeException(e);
        }
    }
}
