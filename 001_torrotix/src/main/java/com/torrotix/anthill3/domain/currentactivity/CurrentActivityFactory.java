/*
 * Singleton entry point for reading live activity. Each method wraps the filter in a
 * non-persistent delegate that names CurrentActivity, a method name and a single
 * CurrentActivityFilter parameter type. It runs the delegate through the current unit of work and
 * casts the returned object to the expected type.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class CurrentActivityFactory 
extends Factory {
    ////
    //// Static
    ////

    private static CurrentActivityFactory instance = new CurrentActivityFactory();

    public static CurrentActivityFactory getInstance() { 
        return instance; 
    }

    ////
    //// Instance
    ////

    protected CurrentActivityFactory() { 
    }

    /**
     * Builds a full Activity for the filter. The delegate's result is cast directly, so a
     * different return type fails with ClassCastException.
     */
    public Activity getActivity(CurrentActivityFilter filter) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                CurrentActivity.class, "getActivity", new Class[]{CurrentActivityFilter.class}, filter);
        return (Activity)uow.executeDelegate(delegate);
    }
    
    /**
     * Builds one summary row per matching item. The result is cast to a CurrentActivitySummary
     * array.
     */
    public CurrentActivitySummary[] getCurrentActivitySummary(CurrentActivityFilter filter) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                CurrentActivity.class, "getCurrentActivitySummary", new Class[]{CurrentActivityFilter.class}, filter);
        CurrentActivitySummary[] result = (CurrentActivitySummary[])uow.executeDelegate(delegate);
        return result;
    }
}
