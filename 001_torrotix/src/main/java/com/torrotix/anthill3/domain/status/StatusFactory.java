/*
 * Looks up persisted Status objects through the UnitOfWork returned by UnitOfWork.getCurrent on
 * each call. A single shared instance is handed out by getInstance. Each lookup either restores by
 * class and id, restores every Status, or runs a named query through a GenericDelegate with
 * declared parameter types. The overloads that take a StatusGroup only read its id and pass it on.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for building and storing Status objects
 *
 */
public class StatusFactory extends Factory {
    /** The factory instance */
    private static StatusFactory instance = new StatusFactory();

    
    /**
     * Gets the single instance of the StatusFactory
     * @return The single instance of the StatusFactory
     */
    public static StatusFactory getInstance() {
        return instance;
    }
    

    /**
     * Constructor
     */
    protected StatusFactory() {
        super();
    }

    
    public Status restore(StatusGroup group, String name)  throws PersistenceException {
        // Throws NullPointerException when group is null, because its id is read before any
        // lookup.
        return this.restore(group.getId(), name);
    }
    
    public Status restore(Long groupId, String name)  throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Status result = null;

        // The delegate names the query and its Long and String parameter types. The result is cast
        // to Status, so a query returning another type would throw ClassCastException.
        Delegate delegate = new GenericDelegate(
                Status.class, "restoreForGroupAndName", new Class[] { Long.class, String.class }, groupId, name);
        result = (Status) scope.executeDelegate(delegate);
        
        return result;
    }
    
    public Status restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Status result = null;

        result = scope.restore(Status.class, id);
        
        return result;
    }
    
    
    public Status[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Status[] result = null;
 
        // The untyped array is copied into a Status array of the same length, so an empty result
        // gives an empty array. An element that is not a Status would throw ClassCastException.
        Persistent[] temp = scope.restoreAll(Status.class);
       
        Status status = null;
        result = new Status[temp.length];
        for (int i = 0; i < temp.length; i++) {
            status = (Status) temp[i];
            result[i] = status;
        }
        
        return result;
    }
    
    
    public Status[] restoreAllForStatusGroup(StatusGroup statusGroup) throws PersistenceException {
        // Throws NullPointerException for a null group, since getId is called on it.
        return this.restoreAllForStatusGroup(statusGroup.getId());
    }
    
    public Status[] restoreAllForStatusGroup(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The result is cast straight to Status[], so the query has to return an array of that
        // exact type. A Persistent[] would fail the cast even if each of its elements were a
        // Status.
        Delegate delegate = new GenericDelegate(Status.class, "restoreAllForStatusGroup", new Class[] { Long.class, }, id);
       
        return (Status[]) scope.executeDelegate(delegate);
    }
}
