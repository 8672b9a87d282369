/*
 * A named, serializable value of type T, read with get and written through set.
 */
package com.torrotix.anthill3.custom;

import java.io.Serializable;

public interface CustomObjectProperty<T> extends Serializable {
    


    public String getName();
    

    public T get();
    
    
    public boolean set(Object value);
}
