/*
 * Loads the single DatabaseVersion record through the current UnitOfWork by running a generic
 * delegate. The delegate names a method called restore, with an empty parameter type list, on
 * DatabaseVersion.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

//------------------------------------------------------------------------------
public class DatabaseVersionFactory extends Factory {

    private static DatabaseVersionFactory instance = new DatabaseVersionFactory();


    public static DatabaseVersionFactory getInstance() {
        return instance;
    }


    private DatabaseVersionFactory() {
    }


    /**
     * Restores the DatabaseVersion stored in the database.
     */
    public DatabaseVersion restore()
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        // The empty Class array declares that the delegated restore call takes no arguments.
        GenericDelegate delegate = new GenericDelegate(DatabaseVersion.class,
                "restore", new Class[0]);
        DatabaseVersion result = null;

        // Whatever the delegate returns is cast directly, so a null result comes back as null.
        result = (DatabaseVersion) scope.executeDelegate(delegate);
        return result;
    }
}
