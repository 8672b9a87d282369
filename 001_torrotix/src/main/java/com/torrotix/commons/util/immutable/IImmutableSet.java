package com.torrotix.commons.util.immutable;

import java.util.Set;

/**
 * A set that never changes; with and without return changed copies. The Set mutators throw
 * UnsupportedOperationException.
 */
public interface IImmutableSet<E> extends Set<E> {

    IImmutableSet<E> with(E item);

    IImmutableSet<E> without(E item);
}
