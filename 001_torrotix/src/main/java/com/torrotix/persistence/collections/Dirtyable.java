/*
 * A one-method contract for asking whether an object has pending changes.
 */
package com.torrotix.persistence.collections;

public interface Dirtyable {
    boolean isDirty();
}
