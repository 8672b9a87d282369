/*
 * Singleton factory that restores repository users through the current unit of work, either by id,
 * all of them sorted by name, or by repository. The repository-based lookups pass only the
 * repository handle's id, plus the name where given, to named persistence delegates.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RepositoryUserFactory extends Factory {
    
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static RepositoryUserFactory instance = new RepositoryUserFactory();

    public static RepositoryUserFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor for RepositoryUserFactory.
     */
    protected RepositoryUserFactory() {
        super();
    }

    
    public RepositoryUser restore(Long id) throws PersistenceException  {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RepositoryUser result = scope.restore(RepositoryUser.class, id);
        
        return result;
    }
    
    public RepositoryUser[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(RepositoryUser.class);
        
        // The list is backed by the restored array, so sorting reorders that array in place before
        // it is copied out.
        List resultList = Arrays.asList(temp);
        
        // Case-insensitive name order with unnamed users first: null, "beta", "Alpha" sorts to
        // null, "Alpha", "beta".
        Collections.sort(resultList, new Comparator() {
            public int compare(Object o1, Object o2) {
                RepositoryUser r0 = (RepositoryUser) o1;
                RepositoryUser r1 = (RepositoryUser) o2;
                
                String r0name = r0.getName();
                String r1name = r1.getName();
                
                // users without a name sort first
                if (r0name == null) {
                    return (r1name == null) ? 0 : -1;
                }
                return (r1name == null) ? 1 : r0name.compareToIgnoreCase(r1name);
            }
        });
        
        RepositoryUser[] result = new RepositoryUser[resultList.size()];
        resultList.toArray(result);
        
        return result; 
    }

    public RepositoryUser restoreForRepositoryAndName(Repository repository, String name) 
            throws PersistenceException {
        // Wraps the repository in a new handle; the delegate receives only its id.
        return restoreForRepositoryAndName(new Handle(repository), name); 
    }
    
    public RepositoryUser restoreForRepositoryAndName(Handle repository, String name) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Unlike restoreAllForRepository, no check for a missing id is made before the delegate
        // runs.
        GenericDelegate delegate = new GenericDelegate(
                RepositoryUser.class, 
                "restoreForRepositoryAndName", 
                new Class[] {Long.class, String.class}, 
                repository.getId(), name);
        return (RepositoryUser) scope.executeDelegate(delegate);
    }

    public RepositoryUser[] restoreAllForRepository(Repository repository) 
            throws PersistenceException {
        return restoreAllForRepository(new Handle(repository)); 
    }
    
    public RepositoryUser[] restoreAllForRepository(Handle repository) 
            throws PersistenceException {
        // An unsaved repository has no id and so no users; an empty array is returned without
        // querying.
        if (repository.getId() == null) {
            return new RepositoryUser[0];
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                RepositoryUser.class, 
                "restoreAllForRepository", 
                new Class[] {Long.class}, 
                repository.getId());
        return (RepositoryUser[]) scope.executeDelegate(delegate);
    }
}
