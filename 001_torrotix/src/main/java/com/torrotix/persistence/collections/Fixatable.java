/*
 * Declares fixate, which the collections here use to reset their change-tracking baseline.
 */
package com.torrotix.persistence.collections;

public interface Fixatable
{
    void fixate();
}
