package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * PersistentArraylist does some magic on top of ArrayList.
 *
 * It keeps two copies of its internal data. One is the reference copy, while the
 * other is a working copy. The two copies can be diffed to discover what changes
 * have been made to the list. The reference copy can be 'fixated', which makes a
 * full copy of the working list and puts it in the reference location.
 *
 * With the differences it is possible to track for each index in the list whether it was:
 * 1. updated
 * 2. inserted
 * 3. deleted
 */
public class PersistentArrayList<E> implements List<E>, RandomAccess, PersistentList<E>, Serializable {

    private static final long serialVersionUID = -3667003953227325712L;

    /**
     * The working copy of the list
     */
    private List<E> elementList = null;

    /**
     * The reference copy of the list
     */
    private Object[] original = null;

    public PersistentArrayList() {
        original = new Object[0];
        elementList = new ArrayList<E>();
    }

    /**
     * original is a separate array snapshot, so edits to the working list never change it.
     */
    public PersistentArrayList(List<? extends E> sourceList) {
        original = sourceList.toArray();
        elementList = new ArrayList<E>(sourceList.size());
        elementList.addAll(sourceList);
    }

    public PersistentArrayList(Collection<? extends E> sourceCollection) {
        original = sourceCollection.toArray();
        elementList = new ArrayList<E>(sourceCollection);
    }

    /**
     * The array is copied, so later writes to sourceArray leave both copies unchanged.
     */
    public <F extends E> PersistentArrayList(F[] sourceArray) {
        original = new Object[sourceArray.length];
        System.arraycopy(sourceArray, 0, original, 0, sourceArray.length);
        elementList = new ArrayList<E>(Arrays.asList(sourceArray));
    }

    /**
     * Returns an array containing every element in the list along with the index
     * of that element.
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getArray() {
        // Returns every working element with its current index, whether changed or not.
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();

        for (int i = 0; i < elementList.size(); i++) {
            resultList.add(new ListEntry<E>(i, elementList.get(i)));
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /**
     * Get an array of all updated entries
     *
     * @return an array containing every element that was modified in the list along
     * with the index of that element.
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getUpdatedArray() {
        // Compares position by position over the overlap only. Example: original [a,b,c] and
        // working [a,x,c,d] give updated (1,x) and inserted (3,d). Removing a from [a,b,c] leaves
        // [b,c], which reports positions 0 and 1 as updated and (2,c) as deleted.
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();

        E e = null;
        for (int i = 0; i < original.length; i++) {
            if (i < elementList.size()) {
                e = elementList.get(i);
                if (e == null) { // Compare for null explicitly
                    // A null that replaces a null is not a change.
                    if (original[i] != null) {
                        resultList.add(new ListEntry<E>(i, null));
                    }
                }
                else if (!e.equals(original[i])) {
                    resultList.add(new ListEntry<E>(i, e));
                }
                else {
                    // An element equal to its original still counts as updated when it is a dirty
                    // AbstractPersistentDependent, so changes inside an element are caught.
                    if (e instanceof AbstractPersistentDependent) {
                        AbstractPersistentDependent apd = (AbstractPersistentDependent) e;
                        if (apd.isDirty()) {
                            resultList.add(new ListEntry<E>(i, e));
                        }
                    }
                }
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /**
     * Get an array of all inserted entries
     *
     * @return an array containing every element that was inserted to the list along
     * with the index of that element.
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getInsertedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();

        // Inserted entries are just the tail past the original length.
        if (elementList.size() > original.length) {
            for (int i = original.length; i < elementList.size(); i++) {
                resultList.add(new ListEntry<E>(i, elementList.get(i)));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /**
     * Get an array of all deleted entries
     *
     * @return an array containing every element that was deleted from the list along
     * with the index of that element.
     */
    @SuppressWarnings("unchecked")
    public ListEntry<E>[] getDeletedArray() {
        List<ListEntry<E>> resultList = new ArrayList<ListEntry<E>>();

        // Deleted entries carry the original elements at their old indexes past the working size.
        if (original.length > elementList.size()) {
            for (int i = elementList.size(); i < original.length; i++) {
                    resultList.add(new ListEntry<E>(i, (E) original[i]));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    /**
     * This method updates the reference copy with the data from the working list
     */
    public void fixate() {
        // After this, the inserted and deleted arrays are empty until the next size change. The
        // updated array can still list elements that report themselves dirty.
        original = elementList.toArray();
    }

    public void add(int index, E element) {
        elementList.add(index, element);
    }

    public boolean add(E o) {
        return elementList.add(o);
    }

    public boolean addAll(Collection<? extends E> c) {
        return elementList.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        return elementList.addAll(index, c);
    }

    public void clear() {
        elementList.clear();
    }

    public boolean contains(Object o) {
        return elementList.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return elementList.containsAll(c);
    }

    /**
     * equals and hashCode use only the working list, so this compares like a plain List and
     * ignores the reference copy.
     */
    public boolean equals(Object o) {
        return elementList.equals(o);
    }

    public E get(int index) {
        return elementList.get(index);
    }

    public int hashCode() {
        return elementList.hashCode();
    }

    public int indexOf(Object o) {
        return elementList.indexOf(o);
    }

    public boolean isEmpty() {
        return elementList.isEmpty();
    }

    /**
     * Removals through the iterator, listIterator or subList edit the working list and are tracked
     * like direct edits.
     */
    public Iterator<E> iterator() {
        return elementList.iterator();
    }

    public int lastIndexOf(Object o) {
        return elementList.lastIndexOf(o);
    }

    public ListIterator<E> listIterator() {
        return elementList.listIterator();
    }

    public ListIterator<E> listIterator(int index) {
        return elementList.listIterator(index);
    }

    public E remove(int index) {
        return elementList.remove(index);
    }

    public boolean remove(Object o) {
        return elementList.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return elementList.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return elementList.retainAll(c);
    }

    public E set(int index, E element) {
        return elementList.set(index, element);
    }

    public int size() {
        return elementList.size();
    }

    /**
     * Returns a view of the working list, so edits through it show up in the change arrays.
     */
    public List<E> subList(int fromIndex, int toIndex) {
        return elementList.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return elementList.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return elementList.toArray(a);
    }

    public boolean isDirty() {
        // Inserted and deleted depend only on the sizes. Once the sizes match, only
        // getUpdatedArray can be non-empty.
        if (size() != original.length) {
            return true;
        }
        return (getInsertedArray().length != 0 || getDeletedArray().length != 0 || getUpdatedArray().length != 0);
    }
}
