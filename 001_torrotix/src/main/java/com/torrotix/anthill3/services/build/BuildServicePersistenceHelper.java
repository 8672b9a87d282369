package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Unit of work handling for the build service.
 */
class BuildServicePersistenceHelper {
    
    /**
     * This commits whatever UnitOfWork.getCurrent() returns. The checked PersistenceException is
     * rethrown unchecked so callers need not declare it.
     */
    void commitCurrentUnitOfWork() {
        try {
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
    }
    
    /**
     * Creates a new unit of work for the anthill system user.
     * 
     * @return The new unit of work.
     */
    UnitOfWork createUnitOfWork() {
        try {
            // The unit of work is opened as the system user, whatever user the caller runs as.
            return UnitOfWork.create(UserFactory.getSystemUser());
        }
        catch (PersistenceException pe) {
            throw new PersistenceRuntimeException(pe);
        }
    }
}
