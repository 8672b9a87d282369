package com.torrotix.commons.util.weighted;

/**
 * Gives an item its weight.
 */
public interface WeightFunction<W, T> {
    W weight(T item);
}
