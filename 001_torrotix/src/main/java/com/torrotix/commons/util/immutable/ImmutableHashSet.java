/*
 * Immutable set whose with and without build a changed copy of a private HashSet. They return this
 * when the item is already present or already absent. The set is held behind an unmodifiable
 * wrapper, so AbstractSet's mutators, which remove through the iterator, throw
 * UnsupportedOperationException.
 */
package com.torrotix.commons.util.immutable;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An IImmutableSet backed by a private HashSet; each change copies it.
 */
public final class ImmutableHashSet<E> extends AbstractSet<E> implements IImmutableSet<E> {

    /**
     * One empty instance is shared by every caller of empty().
     */
    private static final ImmutableHashSet<Object> EMPTY = new ImmutableHashSet<Object>(new HashSet<Object>());

    @SuppressWarnings("unchecked")
    public static <E> ImmutableHashSet<E> empty() {
        // The cast holds for any E because the shared set has no elements and can never gain any.
        return (ImmutableHashSet<E>) EMPTY;
    }

    private final Set<E> set;

    private ImmutableHashSet(HashSet<E> set) {
        this.set = Collections.unmodifiableSet(set);
    }

    public ImmutableHashSet<E> with(E item) {
        // Adding an item already present returns this, so equal sets do not multiply copies.
        if (set.contains(item)) {
            return this;
        }
        HashSet<E> copy = new HashSet<E>(set);
        copy.add(item);
        return new ImmutableHashSet<E>(copy);
    }

    public ImmutableHashSet<E> without(E item) {
        // Removing an absent item returns this unchanged instead of copying.
        if (!set.contains(item)) {
            return this;
        }
        HashSet<E> copy = new HashSet<E>(set);
        copy.remove(item);
        return new ImmutableHashSet<E>(copy);
    }

    /**
     * Delegated to keep the hashed lookup instead of AbstractCollection's linear scan through the
     * iterator.
     */
    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // The iterator comes from the unmodifiable wrapper, so remove() throws and the set cannot
        // be changed through it.
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
