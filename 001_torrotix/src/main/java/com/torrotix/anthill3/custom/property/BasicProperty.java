package com.torrotix.anthill3.custom.property;

/**
 * Untyped property that stores whatever Object it is given, with no copying or conversion.
 */
public class BasicProperty extends SimpleProperty<Object, Object> {
    private static final long serialVersionUID = 1L;
    

    public BasicProperty(String name) {
        super(name);
    }

    public Object get() {
        return value();
    }

    /**
     * Set the value and return true if it was different
     */
    public boolean set(Object value) {
        // Returns false and keeps the old value when the new one is equal.
        return super.value(value);
    }
    
    
    
}
