/*
 * Runs a Transaction in units of work it creates itself, retrying when the failure stems from a
 * concurrent modification. A unit already bound to the calling thread is unbound for the duration
 * and rebound afterwards, and its user owns every new unit; with none bound, the system user is
 * used. Each attempt creates a fresh unit, runs the transaction and commits, and the unit is
 * closed whatever the outcome.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class TransactionManager {
    static final org.apache.log4j.Logger log = Logger.getLogger(TransactionManager.class.getName());

    /**
     * Runs the transaction in a fresh unit of work, retrying when it fails on a
     * concurrent modification, until it commits or maxAttempts is reached.
     */
    public void doTransaction(int maxAttempts, Transaction tx)
    throws PersistenceException {
        // Captured before unbinding so the outer finally can restore it on every exit path.
        final UnitOfWork originalUnitOfWork = UnitOfWork.hasCurrent() ? UnitOfWork.getCurrent() : null;
        
        final User user = originalUnitOfWork != null ? originalUnitOfWork.getUser() : UserFactory.getSystemUser();
        
        try {
            if (originalUnitOfWork != null) {
                // Detached so the attempts run apart from the caller's unit until the outer
                // finally rebinds it.
                UnitOfWork.unbindFromThread(originalUnitOfWork, Thread.currentThread());
            }
            
            int attempts = 0;
            boolean committed = false;
    
            while (!committed) {
                final UnitOfWork uow = UnitOfWork.create(user);
                
                attempts++;
                
                try {
                    tx.run();
                    uow.commit();
                    committed = true;
                }
                catch (PersistenceException e) {
                    // Only a root-cause ConcurrentModificationException is retried; any other
                    // PersistenceException is logged and rethrown at once. With maxAttempts 3 the
                    // third conflict is rethrown, and a maxAttempts of 0 or less behaves like 1.
                    if (ExceptionUtils.getRootCause(e) instanceof ConcurrentModificationException) {
                        if (attempts >= maxAttempts) {
                            TransactionManager.log.error("Transaction failed after " + attempts + " attempts. Throwing " + e.toString());
                            throw e;
                        }
                        
                        TransactionManager.log.error("Transaction failed after " + attempts + " attempts. Making another attempt.");
                    }
                    else {
                        TransactionManager.log.error("Transaction failed after " + attempts + " attempts. Throwing " + e.toString());
                        throw e;
                    }
                }
                finally {
                    // Runs after a commit, a retried conflict or an escaping exception, so each
                    // attempt's unit is closed before the next is created.
                    uow.close();
                }
            }
        }
        finally {
            if (originalUnitOfWork != null) {
                // Reached even when the transaction finally fails, so the caller gets its own unit
                // back.
                UnitOfWork.bind2thread(originalUnitOfWork, Thread.currentThread());
            }
        }
    }
}
