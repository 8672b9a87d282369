/*
 * Holds a list index and the element at it; both are fixed at construction, since there are no
 * setters.
 */
package com.torrotix.persistence.collections;

public class ListEntry<T> {
    private int index;
    private T target = null;
    
    
    public ListEntry(int index, T target) {
        this.index = index;
        this.target = target;
    }
    
    public int getIndex() {
        return index;
    }
    
    public T getTarget() {
        return target;
    }
    
}
