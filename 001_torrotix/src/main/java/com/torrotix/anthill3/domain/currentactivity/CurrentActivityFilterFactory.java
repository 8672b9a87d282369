/*
 * Singleton that loads saved filters through the current unit of work. It restores a single filter
 * by id, or all filters for one user through a generic delegate that names restoreAllForUser with
 * a Long parameter.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class CurrentActivityFilterFactory 
extends Factory {
    ////
    //// Static
    ////

    private static CurrentActivityFilterFactory instance = new CurrentActivityFilterFactory();

    public static CurrentActivityFilterFactory getInstance() { 
        return instance; 
    }

    ////
    //// Instance
    ////

    CurrentActivityFilterFactory() { 
    }
    
    public CurrentActivityFilter restore(Long id) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Restoration is left entirely to the unit of work for the CurrentActivityFilter class.
        return uow.restore(CurrentActivityFilter.class, id);
    }

    public CurrentActivityFilter[] restoreAllForUser(User user) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                CurrentActivityFilter.class, "restoreAllForUser", new Class[]{Long.class}, user.getId());
        return (CurrentActivityFilter[]) scope.executeDelegate(delegate);
    }
}
