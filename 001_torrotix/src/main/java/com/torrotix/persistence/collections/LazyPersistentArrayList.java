/*
 * Wraps a PersistentArrayList that is either built at once from given elements or loaded on first
 * use by handing a Delegate to the current UnitOfWork. Every list operation goes through getList,
 * which calls initialize, so the first read or write triggers the load. isDirty, fixate and the
 * deleted, inserted and updated getters test isInitialized first, so they never force a load and
 * report an unloaded list as unchanged. After a load, elements that are PersistentDependent get
 * the owner passed to the constructor, if one was given.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

public class LazyPersistentArrayList<E> extends AbstractList<E>
                                        implements List<E>, RandomAccess,
                                                   PersistentList<E>, Serializable,
                                                   LazyPersistentList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * Source of the lazy load; null for lists built from elements, and initialize then creates an
     * empty list instead.
     */
    final Delegate delegate;
    /**
     * Given to dependent elements only once, at load time; elements added afterwards are not
     * passed it by this class.
     */
    PersistentDependentOwner owner;
    /**
     * The wrapped list; null means not yet loaded, which is exactly what isInitialized tests.
     */
    PersistentArrayList<E> list;

    public LazyPersistentArrayList() {
        this.delegate = null;
        this.list = new PersistentArrayList<E>();
    }

    public LazyPersistentArrayList(Collection<? extends E> collection) {
        this.delegate = null;
        this.list = new PersistentArrayList<E>(collection);
    }

    public <F extends E> LazyPersistentArrayList(F[] sourceArray) {
        this(Arrays.asList(sourceArray));
    }

    /**
     * Loads nothing here: the delegate runs only when the first call needs the elements.
     */
    public LazyPersistentArrayList(Delegate delegate) {
        this.delegate = delegate;
        list = null;
    }

    public LazyPersistentArrayList(Delegate delegate, PersistentDependentOwner owner) {
        this(delegate);
        this.owner = owner;
    }

    public boolean isInitialized() {
        return list != null;
    }

    /**
     * The null test on list makes the load happen at most once; if executeDelegate throws, list
     * stays null and the next access tries again.
     */
    public void initialize() {
        if (!isInitialized()) {
            if (delegate == null) {
                list = new PersistentArrayList<E>();
            } else {
                list = new PersistentArrayList<E>(executeDelegate(delegate));
            }

            // Only elements present at load time are visited; with an owner set and a loaded list
            // of one dependent and one plain value, only the dependent gets setOwner.
            if (owner != null) {
                for (E item : list) {
                    if (item instanceof PersistentDependent) {
                        ((PersistentDependent) item).setOwner(owner);
                    }
                }
            }
        }
    }

    protected PersistentArrayList<E> getList() {
        initialize();
        return list;
    }

    /**
     * Short-circuits so an unloaded list reports clean; getList is reached only when list is
     * already set, so it never triggers a load here.
     */
    public boolean isDirty() {
        return isInitialized() && getList().isDirty();
    }

    // Wrapper Methods:

    public int size() {
        return getList().size();
    }

    public E get(int index) {
        return getList().get(index);
    }

    /**
     * Writes also go through getList, so setting an element in an unloaded list loads it first.
     */
    public E set(int index, E element) {
        return getList().set(index, element);
    }

    public void add(int index, E element) {
        getList().add(index, element);
    }

    public E remove(int index) {
        return getList().remove(index);
    }

    /**
     * An unloaded list has no baseline to reset, so nothing is done rather than loading it.
     */
    public void fixate() {
        if (isInitialized()) {
            getList().fixate();
        }
    }

    /**
     * Unlike the change getters, this forces a load, since it reports every current element with
     * its index.
     */
    public ListEntry<E>[] getArray() {
        return getList().getArray();
    }

    public ListEntry<E>[] getDeletedArray() {
        // An unloaded list cannot have changed, so a fresh zero-length array is returned without
        // running the delegate.
        if (!isInitialized()) {
            return newListEntryArray();
        }
        return getList().getDeletedArray();
    }

    public ListEntry<E>[] getInsertedArray() {
        if (!isInitialized()) {
            return newListEntryArray();
        }
        return getList().getInsertedArray();
    }

    public ListEntry<E>[] getUpdatedArray() {
        if (!isInitialized()) {
            return newListEntryArray();
        }
        return getList().getUpdatedArray();
    }

    @SuppressWarnings("unchecked")
    List<E> executeDelegate(Delegate delegate) {
        try {
            // The delegate is executed by the current UnitOfWork, not by this list.
            Object result = UnitOfWork.getCurrent().executeDelegate(delegate);
            // A List result is used as is; any other result is cast to an element array and
            // wrapped by Arrays.asList, so a result that is neither fails with a
            // ClassCastException.
            if (List.class.isInstance(result)) {
                return (List<E>) result;
            } else {
                return Arrays.asList((E []) result);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * A raw array is created because generic arrays cannot be, hence the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    ListEntry<E>[] newListEntryArray() {
        return new ListEntry[0];
    }
}
