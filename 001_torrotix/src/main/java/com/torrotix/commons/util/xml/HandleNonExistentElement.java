package com.torrotix.commons.util.xml;

/**
 * Marker for an item strategy that produces a value (from null text) when its element is absent.
 */
public interface HandleNonExistentElement {
}
