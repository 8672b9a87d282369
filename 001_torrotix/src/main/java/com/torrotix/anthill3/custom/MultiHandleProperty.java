/*
 * Read-only property whose value is the array that CustomObjectFactory.restoreBackHandleField
 * builds for the owning object and this field.
 */
package com.torrotix.anthill3.custom;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

public class MultiHandleProperty implements CustomObjectProperty<CustomObject[]> {
    private static final long serialVersionUID = 1L;


    private final CustomObjectType.Field field;
    private final CustomObject object;
    
    
    /**
     * Constructor for MultiHandleProperty.
     */
    public MultiHandleProperty(CustomObject object, CustomObjectType.Field field) {
        this.object = object;
        this.field = field;
    }


    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#getName()
     */
    public String getName() {
        return field.getName();
    }
    
    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#get()
     */
    public CustomObject[] get() {
        // A fresh factory is made and the restore is repeated on every call; nothing is cached
        // here.
        CustomObjectFactory factory = new CustomObjectFactory();
        
        try {
            return factory.restoreBackHandleField(object, field);
        } catch (PersistenceException e) {
            // The checked PersistenceException is wrapped so that get can keep the interface
            // signature.
            throw new PersistenceRuntimeException(e);
        }
    }
    
    
    /**
     * @see com.torrotix.anthill3.custom.CustomObjectProperty#set(Object)
     */
    public boolean set(Object value) {
        // Writes always fail with UnsupportedOperationException, whatever the argument, null
        // included.
        throw new UnsupportedOperationException();
    }
}
