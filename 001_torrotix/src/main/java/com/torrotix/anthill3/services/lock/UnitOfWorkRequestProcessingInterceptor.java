/*
 * Wraps each lock request's processing in a unit of work. Before processing, one is created as the
 * system user if none is current; afterwards, the current one is closed.
 */
package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.locking.RequestProcessingInterceptor;
import com.torrotix.anthill3.persistence.UnitOfWork;

import org.apache.log4j.Logger;

/**
 * Makes sure a UnitOfWork exists while a lock request is processed and closes it afterwards.
 */
class UnitOfWorkRequestProcessingInterceptor implements RequestProcessingInterceptor {
    private static final Logger log = Logger.getLogger(UnitOfWorkRequestProcessingInterceptor.class);

    @Override
    public void preRequestProcessingAction() {
        try {
            if (!UnitOfWork.hasCurrent()) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }
        }
        catch (PersistenceException e) {
            // A failed creation is only logged, so processing goes on without a unit of work.
            log.warn("Failed to create a UnitOfWork before processing lock request: " + e.toString(), e);
        }
    }

    @Override
    public void postRequestProcessingAction() {
        // Closes whatever unit of work is current, including one that existed before
        // preRequestProcessingAction ran.
        if (UnitOfWork.hasCurrent()) {
            UnitOfWork.getCurrent().close();
        }
    }
}
