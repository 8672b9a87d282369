package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.security.User;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * Server-side factory, configured in base.xml as "action-scope-factory". Each unit of work it
 * creates commits through the injected Spring transaction manager.
 */
public class UnitOfWorkFactoryServer
extends UnitOfWorkFactory {

    private PlatformTransactionManager transactionManager;

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.UnitOfWorkFactory#create(com.torrotix.anthill3.domain.security.User)
     */
    public UnitOfWork create(User user) {
        if (transactionManager == null) {
            throw new IllegalStateException("No transaction manager configured for the UnitOfWork factory");
        }
        return new UnitOfWorkDefault(transactionManager, user);
    }
}
