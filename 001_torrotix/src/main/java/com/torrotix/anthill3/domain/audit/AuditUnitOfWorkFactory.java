package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.spring.SpringSupport;

import java.util.Date;

/**
 * Persistence for audit units of work. store is protected so callers go through
 * AuditUnitOfWork.store, which skips empty units and clears isNew after a successful store.
 */
public abstract class AuditUnitOfWorkFactory {

    // Attributes ////////////////////////////////////////////////////////////////

    /**
     * Static singleton instance variable.
     */
    private static AuditUnitOfWorkFactory instance = null;


    // Class /////////////////////////////////////////////////////////////////////

    /**
     * Get the static singleton instance.
     * @return the static singleton instance.
     */
    static public synchronized AuditUnitOfWorkFactory getInstance() {
        // The implementation is looked up once, on first use. Synchronization keeps concurrent
        // first callers from looking it up twice.
        if (instance == null) {
            // If the lookup throws, instance stays null and the next call tries again. A bean of
            // another type fails here with ClassCastException.
            instance = (AuditUnitOfWorkFactory) SpringSupport.getInstance().getBean("audit-unitofwork-factory");
        }
        return instance;
    }


    // Public ////////////////////////////////////////////////////////////////////

    protected abstract void store(AuditUnitOfWork auditUow) throws PersistenceException;

    /**
     * Restore an object.
     * @param userName the user name.
     * @param startTime the start time.
     * @param endTime the end time.
     * @return an array of audit unit-of-work objects.
     * @throws PersistenceException when the object fails to restore.
     */
    public abstract AuditUnitOfWork[] restoreByCriteria(
        String userName,
        Date startTime,
        Date endTime,
        Integer firstResult,
        Integer maxResults)
        throws PersistenceException;


    /**
     * Restore an object.
     * @param userName the user name.
     * @param startTime the start time.
     * @param endTime the end time.
     * @return an array of audit unit-of-work objects.
     * @throws PersistenceException when the object fails to restore.
     */
    public abstract AuditUnitOfWork[] restoreByCriteria(
        String userName,
        Date startTime,
        Date endTime,
        Integer firstResult,
        Integer maxResults,
        Handle auditHandle)
        throws PersistenceException;

    public abstract String[] getDistinctUserNames()
        throws PersistenceException;

    /**
     * Lookup the count of audit items.
     * @param userName the user name.
     * @param startTime the start time.
     * @param endTime the end time.
     * @return an integer.
     * @throws PersistenceException when the object fails to restore.
     */
    public abstract Integer getCountByCriteria(
      String userName,
      Date startTime,
      Date endTime)
      throws PersistenceException;
}
