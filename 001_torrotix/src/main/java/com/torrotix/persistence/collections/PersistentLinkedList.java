/*
 * Wraps a LinkedList and compares it by position with an Object[] snapshot taken at construction
 * or at fixate(). Updated entries are indices inside both lengths where the element differs, or
 * where it is an equal AbstractPersistentDependent that reports isDirty(). Inserted entries are
 * the indices past the snapshot's length, and deleted entries are the snapshot indices past the
 * current length. Because matching is by index, inserting or removing near the front shows up as
 * updates at every shifted position, plus one insertion or deletion at the tail. All List and
 * LinkedList calls go to the live list.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PersistentLinkedList<E> implements List<E>, PersistentList<E>, Serializable {
    private static final long serialVersionUID = -3667003953227325712L;

    private LinkedList<E> elementList = null;  // the list the user operates on
    private Object[] original = null;  // the original list elements extracted

    public PersistentLinkedList() {
        original = new Object[0];
        elementList = new LinkedList<>();
    }

    public PersistentLinkedList(Collection<? extends E> sourceList) {
        // Copies the source elements in order, so later edits to the live list leave the snapshot
        // unchanged.
        original = sourceList.toArray();
        elementList = new LinkedList<>(sourceList);
    }

    @Override
    public ListEntry<E>[] getArray() {
        List<ListEntry<E>> resultList = new ArrayList<>();
        for (int i = 0; i < elementList.size(); i++) {
            resultList.add(new ListEntry<>(i, elementList.get(i)));
        }
        return resultList.toArray(new ListEntry[0]);
    }

    @Override
    public ListEntry<E>[] getUpdatedArray() {
        List<ListEntry<E>> resultList = new ArrayList<>();
        E e = null;
        // Only snapshot positions are visited, and positions past the current size are skipped;
        // those are reported by getDeletedArray() instead. Example: snapshot [a,b,c], live [a,x]
        // gives [(1,x)].
        for (int i = 0; i < original.length; i++) {
            if (i < elementList.size()) {
                e = elementList.get(i);
                // equals cannot be called on null, so a null element is handled here. It counts as
                // updated only when the snapshot slot is not null, and null in both is unchanged.
                if (e == null) {
                    // short-circuit if the new item is null
                    if (original[i] != null) {
                        resultList.add(new ListEntry<E>(i,null));
                    }
                }
                else {
                    // A null slot in the snapshot makes equals return false, so a non-null element
                    // there is reported.
                    if (!e.equals(original[i])) {
                        // the items don't match; flag as updated
                        resultList.add(new ListEntry<>(i,e));
                    }
                    else {
                        // both items are the same; check for delta
                        if (e instanceof AbstractPersistentDependent) {
                            // Equal elements may still carry inner changes, so a dirty persistent
                            // dependent is reported at its index.
                            AbstractPersistentDependent apd = (AbstractPersistentDependent) e;
                            if (apd.isDirty()) {
                                resultList.add(new ListEntry<>(i,e));
                            }
                        }
                    }
                }
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    @Override
    public ListEntry<E>[] getInsertedArray() {
        List<ListEntry<E>> resultList = new ArrayList<>();
        // Example: snapshot length 2, live [a,b,c,d] gives (2,c) and (3,d).
        if (elementList.size() > original.length) {
            for (int i = original.length; i < elementList.size(); i++) {
                resultList.add(new ListEntry<>(i,elementList.get(i)));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    @Override
    public ListEntry<E>[] getDeletedArray() {
        List<ListEntry<E>> resultList = new ArrayList<>();
        if (original.length > elementList.size()) {
            // Reports the snapshot's elements beyond the current end, with their old indices.
            // Example: snapshot [a,b,c], live [a] gives (1,b) and (2,c).
            for (int i = elementList.size(); i < original.length; i++) {
                resultList.add(new ListEntry<>(i,(E) original[i]));
            }
        }

        return resultList.toArray(new ListEntry[0]);
    }

    @Override
    public void fixate() {
        // Sets the positional baseline for all later diffs.
        original = elementList.toArray();
    }

    @Override
    public void add(int index, E element) {
        // Shifts later elements by one. Example: snapshot [a,b], add(0,z) gives live [z,a,b],
        // updates (0,z) and (1,a), and insertion (2,b).
        elementList.add(index, element);
    }

    @Override
    public boolean add(E o) {
        return elementList.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return elementList.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return elementList.addAll(index, c);
    }

    @Override
    public void clear() {
        elementList.clear();
    }

    @Override
    public boolean contains(Object o) {
        return elementList.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return elementList.containsAll(c);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the live elements in order, not the snapshot.
        return elementList.equals(o);
    }

    @Override
    public E get(int index) {
        return elementList.get(index);
    }

    @Override
    public int hashCode() {
        return elementList.hashCode();
    }

    @Override
    public int indexOf(Object o) {
        return elementList.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return elementList.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return elementList.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return elementList.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        return elementList.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return elementList.listIterator(index);
    }

    @Override
    public E remove(int index) {
        return elementList.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        return elementList.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return elementList.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return elementList.retainAll(c);
    }

    @Override
    public E set(int index, E element) {
        return elementList.set(index, element);
    }

    @Override
    public int size() {
        return elementList.size();
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // The sublist is a view of the live list, so changes through it count in the diffs.
        return elementList.subList(fromIndex, toIndex);
    }

    //
    // LinkedList methods that we support below
    //

    public void addFirst(E element) {
        // Like add(0, element), this shifts every position, which reads as updates plus one tail
        // insertion.
        elementList.addFirst(element);
    }

    public void addLast(E element) {
        elementList.addLast(element);
    }

    public E getFirst() {
        return elementList.getFirst();
    }

    public E getLast() {
        return elementList.getLast();
    }

    public E removeFirst() {
        // Removing from the front shifts every remaining position, which reads as updates plus one
        // tail deletion.
        return elementList.removeFirst();
    }

    public E removeLast() {
        return elementList.removeLast();
    }

    @Override
    public Object[] toArray() {
        return elementList.toArray();
    }

    @Override
    public <U> U[] toArray(U[] a) {
        return elementList.toArray(a);
    }

    @Override
    public boolean isDirty() {
        // Different lengths prove a change. With equal lengths only updates can appear, but all
        // three diffs are still checked.
        if (this.size() != original.length) {
            return true;
        }

        return (this.getInsertedArray().length != 0) || (this.getDeletedArray().length != 0) || (this.getUpdatedArray().length != 0);
    }

}
