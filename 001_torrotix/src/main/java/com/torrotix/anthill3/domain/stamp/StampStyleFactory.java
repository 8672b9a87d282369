/*
 * Singleton lookup point for stamp styles in persistence. Each method takes the unit of work
 * returned by UnitOfWork.getCurrent(). It then restores by type and id, restores all styles, or
 * runs a GenericDelegate that calls a named StampStyle query with the given parameter types and
 * values.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for retrieving StampStyles out of persistence.
 */
public class StampStyleFactory 
    extends Factory {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static StampStyleFactory instance = new StampStyleFactory();

    public static StampStyleFactory getInstance() {
        return instance;
    }

    /**
     * Restricted constructor.
     */
    protected StampStyleFactory() {
        super();
    }

    /**
     * Restore the stamp style for the given id.
     */
    public StampStyle restore(Long id) 
        throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        StampStyle result = null;

        result = scope.restore(StampStyle.class, id);

        return result;
    }

    public StampStyle restore(
            String name, 
            StampStyleGroup group) 
                throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // Runs the StampStyle query "restoreForName" with parameter types String and Long; the
        // group is passed by id, so a null group throws NullPointerException before any query
        // runs.
        Delegate delegate = new GenericDelegate(StampStyle.class, "restoreForName", 
                new Class[] { String.class, Long.class }, name, group.getId());
        
        return (StampStyle)scope.executeDelegate(delegate);
    }
    
    /**
     * Restore all stamp styles.
     */
    public StampStyle[] restoreAll() 
        throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        StampStyle[] result = null;

        Persistent[] temp = scope.restoreAll(StampStyle.class);

        StampStyle style = null;
        // Copies the untyped Persistent array into a StampStyle array element by element, keeping
        // the order the unit of work returned, with no sorting.
        result = new StampStyle[temp.length];
        for (int i = 0; i < temp.length; i++) {
            style = (StampStyle) temp[i];
            result[i] = style;
        }

        return result;
    }

    /**
     * Finds all stamp styles belonging to the given stamp style group.
     */
    public StampStyle[] restoreAllForStampStyleGroup(
            StampStyleGroup group) 
                throws PersistenceException {
        // Delegates to the id-based overload, so it needs a non-null group.
        return restoreAllForStampStyleGroup(group.getId());
    }

    /**
     * Finds all stamp styles belonging to the stamp style group with the given id.
     */
    public StampStyle[] restoreAllForStampStyleGroup(
            Long id) 
                throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();

        // Invokes the StampStyle query "restoreAllForStampStyleGroup" taking a single Long id, and
        // casts the delegate's result to a StampStyle array.
        Delegate delegate = new GenericDelegate(StampStyle.class, 
                "restoreAllForStampStyleGroup", 
                new Class[] { Long.class },
                id);

        return (StampStyle[]) scope.executeDelegate(delegate);
    }
}
