package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory to restore DefaultPermission objects.  Follows the
 * singleton pattern and uses getInstance() to grab the
 * existing instance.
 */
public class DefaultPermissionFactory extends Factory {
    /** default permission factory instance */    
    private static DefaultPermissionFactory instance = new DefaultPermissionFactory();


    /**
     * Get the factory instance.
     * @return The DefaultPermissionFactory instance.
     */
    public static DefaultPermissionFactory getInstance() {
        return instance;
    }

    
    /**
     * Default constructor.
     */
    private DefaultPermissionFactory() {
        super();
    }

    
    /**
     * Restore all DefaultPermissions.
     */
    public DefaultPermission[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] allPermissions = scope.restoreAll(DefaultPermission.class);
		DefaultPermission[] result = new DefaultPermission[allPermissions.length];

		for (int i = 0; i < allPermissions.length; i++) {
            result[i] = (DefaultPermission) allPermissions[i];
        }

		return result;
    }

    public DefaultPermission[] restoreAllForResourceType(ResourceType resourceType) 
    throws PersistenceException {
        // Create a handle to the resource type and pass it to a persistence method that 
        // returns the permissions for that handle.
        return restoreAllForResourceType(new Handle(resourceType));
    }
    
    public DefaultPermission[] restoreAllForResourceType(Handle handle) 
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        DefaultPermission[] result = null;
        GenericDelegate delegate = 
            new GenericDelegate(DefaultPermission.class, "restoreAllForResourceType", 
                    new Class[] { Handle.class }, handle);
        Persistent[] temp = (Persistent[]) uow.executeDelegate(delegate);
        result = new DefaultPermission[temp.length];
        for (int i = 0; i < temp.length; i++) {
            result[i] = (DefaultPermission) temp[i];
        }
        return result;
    }    

    /**
     * Restore a DefaultPermission with given id.
     * @param id The id of the DefaultPermission.  
     * @return DefaultPermission which was restored.
     */
    public DefaultPermission restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(DefaultPermission.class, id);
    }
    
}
