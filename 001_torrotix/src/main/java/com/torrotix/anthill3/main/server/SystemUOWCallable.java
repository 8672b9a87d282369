/*
 * Runs the wrapped Callable inside a UnitOfWork created for the system user, or for a given user.
 * The work is committed only when setAutoCommit(true) was called beforehand, and the unit is
 * closed whether the call succeeds or fails. A PersistenceException becomes the unchecked
 * PersistenceRuntimeException, and the callable's result is returned unchanged.
 */
package com.torrotix.anthill3.main.server;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.concurrent.Callable;

/**
 * Wrap a Callable with UnitOfWork management and behavior.
 */
public class SystemUOWCallable<A> 
implements Callable<A> {
    
    private final User user;
    
    private final Callable<A> callable;

    /**
     * Defaults to false, so unless enabled the unit of work is closed without being committed.
     */
    private boolean autoCommit = false;
    
    /**
     * The system user is resolved once, here, and that lookup can throw PersistenceException.
     */
    public SystemUOWCallable(Callable<A> callable) 
    throws PersistenceException {
        this.user = UserFactory.getSystemUser();
        this.callable = callable;
    }

    public SystemUOWCallable(Callable<A> callable, User user) 
    throws PersistenceException {
        this.user = user;
        this.callable = callable;
    }
    
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }
    
    public A call()
    throws Exception {
        
        UnitOfWork uow = createUnitOfWork();
        A result = null;
        try {
            // Runs after the unit of work is created, so the callable executes within it.
            result = callable.call();
            if (autoCommit) {
                uow.commit();
            }
        }
        catch (PersistenceException e) {
            // Only PersistenceException is wrapped; any other exception from the callable
            // propagates as thrown, after close.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            uow.close();
        }
        return result;
    }

    private UnitOfWork createUnitOfWork() {
        return UnitOfWork.create(user);
    }
}
