/*
 * Tracks changes to a HashSet against an Object[] snapshot of its elements, taken at construction
 * or at fixate(). Inserted elements are those only in the live set, and deleted elements are those
 * only in the snapshot. Updated elements are in both and are PersistentDependent objects whose
 * isDirty() is true. Each getter builds a fresh HashSet and returns it as an unmodifiable view, so
 * a result does not follow later edits. All Set operations go to the live set, and isDirty()
 * checks the size before computing the diffs.
 */
package com.torrotix.persistence.collections;

import com.torrotix.anthill3.domain.persistent.PersistentDependent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PersistentHashSet<T> implements PersistentSet<T>, Serializable {
    private static final long serialVersionUID = -3667003953227325712L;

    private Set<T> elementSet = null;  // the set the user operates on
    private Object[] original = null;  // the original set elements extracted

    public PersistentHashSet() {
        original = new Object[0];
        elementSet = new HashSet<>();
    }

    public PersistentHashSet(Collection<? extends T> sourceList) {
        // The snapshot keeps duplicates while the set collapses them. Input [a, a, b] gives a
        // snapshot of length 3 and a set of size 2, so isDirty() returns true until fixate().
        original = sourceList.toArray();
        elementSet = new HashSet<>();
        elementSet.addAll(sourceList);
    }

    // support array construction
    public <F extends T> PersistentHashSet(F[] items) {
        // Arrays.asList wraps the array without copying, and the other constructor then copies it
        // into both the snapshot and the set.
        this(Arrays.asList(items));
    }

    @Override
    public Set<T> getInsertedSet() {
        Set<T> insertedSet = new HashSet<>(elementSet);
        // Example: snapshot {a,b}, live {b,c} gives {c}.
        insertedSet.removeAll(Arrays.asList(original));

        return Collections.unmodifiableSet(insertedSet);
    }

    @Override
    @Deprecated
    public Object[] getInsertedArray() {
        // Same content as getInsertedSet(), turned into an untyped array.
        return getInsertedSet().toArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<T> getDeletedSet() {
        // The cast to T[] is unchecked and serves only to type the list; the elements are copied
        // into a new HashSet. Snapshot {a,b}, live {b,c} gives {a}.
        Set<T> deletedSet = new HashSet<>(Arrays.asList((T[]) original));
        deletedSet.removeAll(elementSet);

        return Collections.unmodifiableSet(deletedSet);
    }

    @Override
    @Deprecated
    public Object[] getDeletedArray() {
        return getDeletedSet().toArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<T> getUpdatedSet() {
        // work on a copy of the original elements
        Set<T> updatedSet = new HashSet<>(Arrays.asList((T[]) original));

        // start by logically retaining only elements in both sets
        updatedSet.retainAll(elementSet);

        // but only those elements that are dirty (an approximate)
        // we know that non-persistent dependent types won't be dirty
        Iterator<T> itr = updatedSet.iterator();
        // An element survives only if it is a PersistentDependent reporting isDirty(). Removal
        // goes through the iterator, because removing from the set directly while iterating would
        // fail.
        while (itr.hasNext()) {
            T next = itr.next();
            if (next instanceof PersistentDependent) {
                PersistentDependent pd = (PersistentDependent) next;
                if (pd.isDirty()) {
                    continue;
                }
                else {
                    itr.remove();
                }
            }
            else {
                itr.remove();
            }
        }

        return Collections.unmodifiableSet(updatedSet);
    }

    @Override
    public void fixate() {
        // Replaces the snapshot with the current elements, so later diffs are measured from this
        // point.
        original = elementSet.toArray();
    }

    //
    // set methods that we support below
    //

    @Override
    public boolean add(T o) {
        return elementSet.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return elementSet.addAll(c);
    }

    @Override
    public void clear() {
        elementSet.clear();
    }

    @Override
    public boolean contains(Object o) {
        return elementSet.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return elementSet.containsAll(c);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash come from the live contents, not the snapshot, so two wrappers with
        // different histories but the same elements are equal.
        return elementSet.equals(o);
    }

    @Override
    public int hashCode() {
        return elementSet.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return elementSet.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return elementSet.iterator();
    }

    @Override
    public boolean remove(Object o) {
        return elementSet.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return elementSet.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return elementSet.retainAll(c);
    }

    @Override
    public int size() {
        return elementSet.size();
    }

    @Override
    public Object[] toArray() {
        return elementSet.toArray();
    }

    @Override
    public <E> E[] toArray(E[] a) {
        return elementSet.toArray(a);
    }

    @Override
    public boolean isDirty() {
        // Shortcut: a length mismatch means the contents differ. Equal lengths can still hide one
        // element swapped for another, so the three diffs follow.
        if (this.size() != original.length) {
            return true;
        }

        return !getInsertedSet().isEmpty() || !getDeletedSet().isEmpty() || !getUpdatedSet().isEmpty();
    }

}
