package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.locking.LockManagerHandle;
import com.torrotix.commons.locking.LockPersistenceManager;
import com.torrotix.commons.locking.basic.BasicLockManager;

import org.apache.log4j.Logger;

@Deprecated
public class AnthillLockManager extends BasicLockManager {

    private static Logger log = Logger.getLogger(AnthillLockManager.class);

    /**
     * Construct the Anthill server lock manager.
     *
     * @param lockPersistenceManager the lock persistence manager
     */
    public AnthillLockManager(final LockPersistenceManager lockPersistenceManager) {
        super(lockPersistenceManager);
    }


    /**
     * Returns a handle that resolves to the service's lock manager.
     */
    @Override
    public LockManagerHandle getHandle() {
    	// Returns a new handle on each call. The handle resolves the manager through
    	// LockManagerService when used, rather than pointing at this instance.
    	return new AnthillLockManagerHandle();
    }

    /**
     * Starts a unit of work as the system user before processing requests,
     * if none is current.
     */
    @Override
    protected void preRequestProcessing() {
        // A failure is only logged, so requests are then processed without a unit of work.
        try {
            // Reuses a caller's current unit of work instead of opening a second one.
            if (!UnitOfWork.hasCurrent()) {
                UnitOfWork.create(UserFactory.getSystemUser());
            }
        }
        catch (final Exception e) {
            log.warn("Failed to create a UnitOfWork before processing lock requests: "
                    + e.toString(), e);
        }
    }

    /**
     * Closes the current unit of work, if any, after processing requests.
     */
    @Override
    protected void postRequestProcessing() {
        if (UnitOfWork.hasCurrent()) {
            // Closes whatever unit is current, including one that preRequestProcessing did not
            // create.
            UnitOfWork.getCurrent().close();
        }
    }
}
