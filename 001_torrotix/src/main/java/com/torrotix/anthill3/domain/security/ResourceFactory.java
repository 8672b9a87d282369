package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.query.QueryResult;

import java.util.Arrays;

/**
 * The method getInstance() is the public interface an object wishing
 * to use this factory needs to use. Functionality is provided to
 * obtain one or many objects of Resource, or restore by id.
 */
public class ResourceFactory extends Factory 
{
    /** Singleton. */
    private static ResourceFactory instance = new ResourceFactory();
    
    /**
     * Used to obtain a ResourceFactory object. In effect it is a singleton.
     * 
     * @return a ResourceFactory object.
     */
    public static ResourceFactory getInstance() {
        return instance;
    }
    
    /**
     * Non-instantiable from outside. Singleton here.
     */
    protected ResourceFactory() {
        super();
    }

    /**
     * Restores a Resource from the database, given the passed in id.
     * Does not support client/server models.
     * 
     * @param id a unique id representing this Resource.
     * @return the restored Resource.
     * @throws PersistenceException
     */
    public Resource restore(Long id)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Resource.class, id);
    }
    
    /**
     * Restores all instances of Resource from the database.
     * 
     * @return an array of Resource objects.
     * @throws PersistenceException
     */
    public Resource[] restoreAll() 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Resource[] result = null;
        Persistent[] temp = scope.restoreAll(Resource.class);
        // Sorted by name with Persistent.NameComparator, so callers get a name-ordered array.
        Arrays.sort(temp, new Persistent.NameComparator());
        Resource agent = null;
        result = new Resource[temp.length];
        // Elements are cast one by one because a Persistent[] cannot be cast to Resource[] whole.
        for (int i = 0; i < temp.length; i++) {
            agent = (Resource) temp[i];
            result[i] = agent;
        }
        return result;
    }
    
    public Resource restoreForPersistent(Persistent persistent)
        throws PersistenceException {

        return restoreForPersistent(new Handle(persistent));
    }

    public Resource restoreForPersistent(Handle handle)
        throws PersistenceException {

        Resource resource = null;
        
        // A null handle, or one without an id, returns null without running any query.
        if ((handle != null) && (handle.getId() != null)) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The method name and parameter types are unchecked data passed to the delegate.
            GenericDelegate delegate = new GenericDelegate(
                                                    Resource.class,
                                                    "restoreForPersistent",
                                                    new Class[] { Handle.class },
                                                    handle);
            
            resource = (Resource) scope.executeDelegate(delegate);
        }

        return resource;
    }

    /**
     * Returns the instances of type Resource restored from the database based on a given Filter object.
     * 
     * @param filter a Filter object for applying filtering criteria.
     * @return a query result of the instances of Resource that have been 
     * restored from the database based on that criteria.
     * @throws PersistenceException
     */
    public QueryResult<Resource> restoreAllWithFilter(ResourceQueryFilter filter)
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Paging and sorting travel inside the filter. The cast of the result is unchecked, so its
        // element type is not verified at runtime.
        GenericDelegate delegate = new GenericDelegate(
                Resource.class,
                "restoreAllWithFilter",
                new Class[] { ResourceQueryFilter.class },
                filter);
        
    	return (QueryResult<Resource>) scope.executeDelegate(delegate);

    }

    /**
     * This is an association to Resource. Restores all instances of Resource associated with type resourceType.
     * 
     * @param resourceType the object associated to the returning instances of Resource.
     * @return an array of all instances of Resource associated with 
     *                  object resourceType.
     * @throws PersistenceException
     */
    public Resource[] restoreAllForType(ResourceType resourceType)
            throws PersistenceException {
        return restoreAllForType(new Handle(resourceType));
    }

    /**
     * Used for client/server model implementations.
     * 
     * @param handle must be of type ResourceType.
     * @return an array of all of the instances of Resource associated with 
     *                  object handle.
     * @throws PersistenceException
     */
    public Resource[] restoreAllForType(Handle handle)
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                Resource.class,
                "restoreAllForType",
                new Class[] { Handle.class },
                handle);
        Persistent[] temp = (Persistent[]) scope.executeDelegate(delegate);
        Resource[] result = new Resource[temp.length];
        
        // arraycopy into Resource[] type-checks each element and throws ArrayStoreException on a
        // non-Resource. The name sort then matches the order of restoreAll.
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
}
