/*
 * Base for named custom object properties: subclasses expose get and set for a value of type T and
 * keep their stored value of type P through the protected value accessors.
 */
package com.torrotix.anthill3.custom;

import org.apache.commons.lang3.Validate;

public abstract class AbstractCustomObjectProperty<T, P> implements CustomObjectProperty<T> {
    private static final long serialVersionUID = 1L;
    
    private final String name;
    private P value;
    
    public AbstractCustomObjectProperty(String name) {
        // A null or empty name is rejected.
        Validate.notEmpty(name, "Property names can not be empty");
        
        this.name = name;
        this.value = null;
    }
    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#getName()
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#get()
     */
    abstract public T get();
    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#set(java.lang.Object)
     */
    abstract public boolean set(Object newValue);

    protected P value() {
        return value;
    }

    protected boolean value(P value) {
        this.value = value;
         
        // Always true; a subclass set that returns this result makes CustomObject.setProperty mark
        // the object dirty.
        return true;
    }
}
