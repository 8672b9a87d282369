package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

/**
 * Factory for the single RepositoryUsers object.
 */
public class RepositoryUsersFactory extends Factory {

    private static RepositoryUsersFactory instance = new RepositoryUsersFactory();

    public static RepositoryUsersFactory getInstance() {
        return instance;
    }

    protected RepositoryUsersFactory() {
    }

    /**
     * Restores the stored repository users. When none can be restored, the DAO gives a new object
     * (flagged as tampered with when the stored copy was lost), so the result is never null.
     *
     * @return the repository users
     * @throws PersistenceException
     */
    public RepositoryUsers restore() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // The delegate calls the DAO method by name, with no parameters.
        GenericDelegate delegate = new GenericDelegate(RepositoryUsers.class, "restoreRepositoryUsers");
        return (RepositoryUsers) uow.executeDelegate(delegate);
    }
}
