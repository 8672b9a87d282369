package com.torrotix.commons.util.immutable;

import java.util.Map;

/**
 * A map that never changes; with and without return changed copies. The Map mutators throw
 * UnsupportedOperationException.
 */
public interface IImmutableMap<K, V> extends Map<K, V> {

    IImmutableMap<K, V> with(K key, V value);

    IImmutableMap<K, V> without(K key);
}
