/*
 * Refers to a persisted custom object by its type and id and turns that reference back into a live
 * object. Both constructors require a type, taken either from the argument or from the object
 * itself, because restoring needs the type as well as the id. dereference splits on the id: a null
 * id means an uncommitted object, which can only be found in the current unit of work's cache,
 * while any other id is restored by a new factory. Checked failures leave dereference as a
 * PersistenceRuntimeException.
 */
package com.torrotix.anthill3.custom;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.apache.commons.lang3.Validate;

public class CustomObjectHandle extends Handle {
    private static final long serialVersionUID = 1L;
    
    /**
     * Kept beside the id because the superclass is only given CustomObject.class, which does not
     * say which custom type to restore.
     */
    private final CustomObjectType type;
    
    CustomObjectHandle(CustomObjectType type, Long id) {
        super(CustomObject.class, id);
        Validate.notNull(type, CustomObjectType.class.getSimpleName() 
                + " parameter can not be null");
        this.type = type;
    }
    
    CustomObjectHandle(CustomObject object) {
        super(object);
        CustomObjectType type = object.getType();
        Validate.notNull(type, CustomObjectType.class.getSimpleName() 
                + " parameter can not be null");
        this.type = type;
    }
    
    protected CustomObjectType getType() {
        return type;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Handle#dereference()
     */
    public CustomObject dereference() {
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            CustomObject result;
            if (getId() == null) {
                result = (CustomObject) uow.getCachedObject(this);
                if (result == null) {
                    // Caught by the first catch below, so the caller gets a
                    // PersistenceRuntimeException with this message and a null cause.
                    throw new PersistenceException("Handles to new objects can not be used outside of the original UOW, until new object is committed");
                }
            }
            else {
                CustomObjectFactory factory = new CustomObjectFactory();
                result = factory.restore(type, super.getId());
            }
            return result;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e.getCause());
        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
