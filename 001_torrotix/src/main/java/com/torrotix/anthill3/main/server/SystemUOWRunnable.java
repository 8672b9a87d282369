/*
 * Runs the wrapped Runnable inside a UnitOfWork created for the system user, commits it every time
 * the run completes normally, and closes it in all cases. Persistence failures, both from the
 * system user lookup and from commit, become PersistenceRuntimeException, so run() needs no
 * checked exceptions.
 */
package com.torrotix.anthill3.main.server;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Wrap a Runnable with UnitOfWork management and behavior.  
 * The inner runnable is called between the creation of the
 * UnitOfWork and the commit.
 */
public class SystemUOWRunnable 
implements Runnable {
    
    private final Runnable runnable;

    public SystemUOWRunnable(Runnable runnable) {
        this.runnable = runnable;
    }
    
    public void run() {
        UnitOfWork uow = createSystemUnitOfWork();
        try {
            runnable.run();
            // Skipped when the runnable throws, which leaves that exception to propagate after
            // close.
            uow.commit();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        finally {
            uow.close();
        }
    }

    private UnitOfWork createSystemUnitOfWork() {
        try {
            // The system user is looked up on every run rather than once at construction.
            return UnitOfWork.create(UserFactory.getSystemUser());
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
