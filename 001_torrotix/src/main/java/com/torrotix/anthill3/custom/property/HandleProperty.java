/*
 * Stores a reference to another custom object as a handle rather than as the object itself, and
 * resolves it again through dereference on each get.
 */
package com.torrotix.anthill3.custom.property;

import com.torrotix.anthill3.custom.CustomObject;
import com.torrotix.anthill3.custom.CustomObjectHandle;
import com.torrotix.anthill3.domain.persistent.Handle;

public class HandleProperty extends SimpleProperty<CustomObject, CustomObjectHandle> {
    private static final long serialVersionUID = 1L;
    
    
    public HandleProperty(String name) {
        super(name);
    }

    public CustomObject get() {
        CustomObjectHandle handle = super.value();
        return handle == null ? null : handle.dereference();
    }

    /**
     * Set the value and return true if it was different
     */
    public boolean set(Object newValue){
        // A value that is not a CustomObject throws ClassCastException; the result reports whether
        // the stored handle changed, as decided by SimpleProperty.
        CustomObjectHandle newHandle = (CustomObjectHandle)Handle.valueOf((CustomObject)newValue);
        return super.value(newHandle);
    }
}
