package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for managing the retrieval of IssueTracker instances.
 */
public class IssueTrackerFactory extends Factory {
    // Class init  //////////////////////////////////////////////////////////////////////////////
    
    /** The singleton instance of the factory */
    private static IssueTrackerFactory instance = new IssueTrackerFactory();
    
    /**
     * Returns the singleton instance of the factory.
     * 
     * @return the IssueTrackerFactory instance.
     */
    public static IssueTrackerFactory getInstance() {
        return instance;
    }
    
    
    // Constructors  ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor
     */
    protected IssueTrackerFactory() {
    }


    // Restore methods  /////////////////////////////////////////////////////////////////////////
    
    /**
     *  Returns a persistent instance of a IssueTracker. 
     *  
     *  @param id the internal database id
     *  
     * @return IssueTracker
     * @throws PersistenceException
     */
    public IssueTracker restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The id is restored through the current unit of work and the result is cast to
        // IssueTracker.
        IssueTracker result = scope.restore(IssueTracker.class, id);
        
        return result;
    }    
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Factory#restoreAll()
     * 
     * @return All IssueTrackers
     * @throws PersistenceException
     */
    public IssueTracker[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] temp = scope.restoreAll(IssueTracker.class);
        IssueTracker[] result = new IssueTracker[temp.length];
        // A Persistent[] cannot be cast to IssueTracker[], so the elements are copied into a typed
        // array. An empty result gives an empty array.
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }
    
    /**
     *  Returns a IssueTracker for a given name.
     *  
     *  @param name the name
     *  
     * @return IssueTracker
     * @throws PersistenceException
     */
    public IssueTracker restoreForName(String name)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The method name and String parameter type select the query, so they must match it
        // exactly. The name is passed on as given, null included.
        GenericDelegate delegate =
            new GenericDelegate(IssueTracker.class, "restoreForName", 
                                new Class[] {String.class}, name);
        return (IssueTracker) scope.executeDelegate(delegate);
    }    
}
