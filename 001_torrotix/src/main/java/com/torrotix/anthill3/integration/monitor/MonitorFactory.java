/*
 * Singleton that fetches originating workflows without calling a Monitor directly. It wraps the
 * request in a delegate that names Monitor's getWorkflows method and runs it through the caller's
 * current UnitOfWork.
 */
package com.torrotix.anthill3.integration.monitor;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class MonitorFactory {

    private static final MonitorFactory instance = new MonitorFactory();

    public static MonitorFactory getInstance() {
        return instance;
    }

    private MonitorFactory() {
    }

    public OriginatingWorkflow[] getWorkflows() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The delegate records the target interface, the method name and an empty parameter-type
        // array. executeDelegate returns a plain object, which is cast to the workflow array.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(Monitor.class, "getWorkflows", new Class[] {});
        return (OriginatingWorkflow[])uow.executeDelegate(delegate);
    }
}
