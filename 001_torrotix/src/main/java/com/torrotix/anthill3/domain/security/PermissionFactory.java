package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Singleton factory that restores Permission objects through the current UnitOfWork.
 */
public class PermissionFactory extends Factory 
{
    private static PermissionFactory instance = new PermissionFactory();
    
    /**
     * Accessor for the singleton instance
     * 
     * @return an instance of this factory
     */
    public static PermissionFactory getInstance() {
        return instance;
    }
    
    /**
     * Non-instantiable from outside. Singleton here.
     */
    private PermissionFactory() {
        super();
    }

    /**
     * Restores all instances of Permission.
     * 
     * @return an array of all instances of Permission.
     * @throws PersistenceException
     */
    public Permission[] restoreAll()
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] allPermissions = scope.restoreAll(Permission.class);
        // The Persistent[] cannot be cast to Permission[] as a whole, so elements are cast one by
        // one. Any non-Permission element throws ClassCastException.
        Permission[] result = new Permission[allPermissions.length];
        
        for (int i = 0; i < allPermissions.length; i++) {
            result[i] = (Permission)allPermissions[i];
        }

        return result;
    }

    /**
     * Restores all instances of Permission associated with a resource.
     * 
     * @param resource the object associated to the returning instances of Permission.
     * @return an array of all instances of Permission associated with 
     *                  object resource.
     * @throws PersistenceException
     */
    public Permission[] restoreAllForResource(Resource resource)
            throws PersistenceException {
        // Wraps the resource in a Handle so both overloads share the delegate path.
        return restoreAllForResource(new Handle(resource));
    }

    /**
     * Used for client/server model implementations.
     * 
     * @param handle must be of type Resource.
     * @return an array of all of the instances of Permission associated with 
     *                  object handle.
     * @throws PersistenceException
     */
    public Permission[] restoreAllForResource(Handle handle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Permission[] result = null;
        // The method name and parameter types are passed as a string and a type array rather than
        // a direct call. The compiler therefore cannot check them against any method.
        GenericDelegate delegate = new GenericDelegate(
                Permission.class,
                "restoreAllForResource",
                new Class[] { Handle.class },
                handle);
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        result = new Permission[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (Permission) temp[i];
        }
        return result;
    }

    /**
     * Restores all instances of Permission associated with a resource type.
     * 
     * @param resourceType the object associated to the returning instances of Permission.
     * @return an array of all instances of Permission associated with 
     *                  object resourceType.
     * @throws PersistenceException
     */
    public Permission[] restoreAllForResourceType(ResourceType resourceType)
            throws PersistenceException {
        // Wraps the type in a Handle so both overloads share the delegate path.
        return restoreAllForResourceType(new Handle(resourceType));
    }

    /**
     * Used for client/server model implementations.
     * 
     * @param handle must be of type ResourceType.
     * @return an array of all of the instances of Permission associated with 
     *                  object handle.
     * @throws PersistenceException
     */
    public Permission[] restoreAllForResourceType(Handle handle)
            throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Permission[] result = null;
        // As with restoreAllForResource, the delegate's method name and signature are unchecked
        // data.
        GenericDelegate delegate = new GenericDelegate(
                Permission.class,
                "restoreAllForResourceType",
                new Class[] { Handle.class },
                handle);
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        result = new Permission[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (Permission) temp[i];
        }
        return result;
    }

    /**
     * Restore an object of type Permission based on the passed in
     * unique id. This does not support client/server model implementations.
     *
     * @param id the unique id of a Persistent object in the system.
     * @return an instance of the corresponding object or null.
     * @throws PersistenceException
     */
    public Permission restore(Long id)
            throws PersistenceException {
        // A direct restore by id, not routed through a delegate like the handle-based lookups.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Permission.class, id);
    }
}
