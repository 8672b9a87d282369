/*
 * Restores RepositoryChange objects through the current UnitOfWork, either by id, all at once, or
 * all of those belonging to one change set. A single eager instance is served by getInstance. The
 * per-set lookup runs a named query delegate that takes the set's id.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for RepositoryChanges
 */
public class RepositoryChangeFactory 
    extends Factory {

    /**
     * Created when the class loads; the protected constructor lets a subclass exist without
     * opening public construction.
     */
    private static RepositoryChangeFactory instance = new RepositoryChangeFactory();
    
    /**
     * Get the factory instance.
     * @return The factory instance.
     */
    public static RepositoryChangeFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor.
     */
    protected RepositoryChangeFactory() {
    }
    
    /**
     * Restore a RepositoryChange from its ID.
     * 
     * @param id The RepositoryChange ID.
     * @return The RepositoryChange or null if it can't be found.
     */
    public RepositoryChange restore(Long id)
            throws PersistenceException {
        // Each call uses whatever UnitOfWork is current on the calling thread's context, so one
        // must be active.
        UnitOfWork scope = UnitOfWork.getCurrent();
        RepositoryChange result = scope.restore(RepositoryChange.class, id);
        
        return result;
    }
    
    /**
     * Get all RepositoryChanges.
     * @return All repository changes.
     */
    public RepositoryChange[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(RepositoryChange.class);
        
        // restoreAll returns Persistent[], which cannot be cast to the subtype array; arraycopy
        // fills a typed array and checks each element's type at run time.
        RepositoryChange[] result = new RepositoryChange[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    public RepositoryChange[] restoreAllForChangeSet(RepositoryChangeSet changeSet) 
            throws PersistenceException { 
        // Wraps the set in a Handle; only its id is used by the overload below.
        return restoreAllForChangeSet(new Handle(changeSet));
    }
    
    public RepositoryChange[] restoreAllForChangeSet(Handle changeSet) 
            throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The delegate names the query "restoreAllForChangeSet" with one Long parameter, the
        // change set's id.
        GenericDelegate delegate  
            = new GenericDelegate(RepositoryChange.class, 
                                  "restoreAllForChangeSet",
                                  new Class[] {Long.class},
                                  changeSet.getId());
        
        // The delegate's result is cast directly, so the query must return a RepositoryChange[].
        return (RepositoryChange[]) scope.executeDelegate(delegate);
    }
}
