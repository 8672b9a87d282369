package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Eagerly created singleton. Every restore method reads the current UnitOfWork, so calls must run
 * inside one.
 */
public class ResourceTypeFactory extends Factory
{
    // singleton pattern
    private static ResourceTypeFactory instance = new ResourceTypeFactory();
    
    /**
     * Singleton pattern allows access to this factory in a static way
     */
    public static ResourceTypeFactory getInstance()
    {
        return instance;
    }

    /**
     * Singleton pattern protects the construction of this factory.
     */
    protected ResourceTypeFactory()
    {
        super();
    }
    

    /**
     * Restores a resource type
     */
    public ResourceType restore(Long id) throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(ResourceType.class, id);
    }
    
    
    /**
     * Restores all resource types
     */
    public ResourceType[] restoreAll() throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The cast succeeds only if the unit of work hands back an actual ResourceType[] at
        // runtime.
        return (ResourceType[]) scope.restoreAll(ResourceType.class);
    }
    
    
    /**
     * Restore the ResourceType for a given name.
     * @param name of the resource type
     */
    public ResourceType restoreForName(String name) throws PersistenceException
    {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and parameter types given here select the lookup the delegate runs, so
        // they must change together.
        GenericDelegate delegate = new GenericDelegate(ResourceType.class, "restoreForName", new Class[] {String.class}, name);
        return (com.torrotix.anthill3.domain.security.ResourceType) scope.executeDelegate(delegate);
    }
}
