package com.torrotix.anthill3.custom.property;

import com.torrotix.anthill3.custom.AbstractCustomObjectProperty;

import org.apache.commons.lang3.ObjectUtils;

public abstract class SimpleProperty<T,P> extends AbstractCustomObjectProperty<T,P> {
    private static final long serialVersionUID = 1L;

    public SimpleProperty(String name) {
        super(name);
    }
    


    /**
     * Test if the value is different from old value, 
     *  and if so set with new value.
     * @return true if different
     */
    protected boolean value(P value) {
        // The comparison uses ObjectUtils.equals, so null matches null. An equal but distinct
        // instance counts as unchanged and is not stored.
        P oldValue = value();
        
        if (!ObjectUtils.equals(oldValue, value)) {
            super.value(value);
            return true;
        }
        
        return false;
    }
}
