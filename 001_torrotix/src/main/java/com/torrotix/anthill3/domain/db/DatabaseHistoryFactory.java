/*
 * Gives a single shared entry point for loading every DatabaseHistory record. The current
 * UnitOfWork restores the records as generic Persistent objects, and the factory then narrows them
 * into a typed array.
 */
package com.torrotix.anthill3.domain.db;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

//------------------------------------------------------------------------------
public class DatabaseHistoryFactory extends Factory {

    /**
     * The instance is created eagerly when the class loads, and the private constructor keeps it
     * the only one.
     */
    private static DatabaseHistoryFactory instance = new DatabaseHistoryFactory();


    public static DatabaseHistoryFactory getInstance() {
        return instance;
    }


    private DatabaseHistoryFactory() {
    }


    /**
     * Restores all DatabaseHistory objects stored in the database.
     */
    public DatabaseHistory[] restoreAll()
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        DatabaseHistory[] result = null;
        // The current UnitOfWork does the loading, so a unit of work must already be active on
        // this thread.
        Persistent[] temp = scope.restoreAll(DatabaseHistory.class);
       
        result = new DatabaseHistory[temp.length];
        for (int i = 0; i < temp.length; i++) {
            // Each element is cast, so an element that is not a DatabaseHistory throws
            // ClassCastException. The order is whatever the unit of work returned, and an empty
            // result gives an empty array.
            result[i] = (DatabaseHistory) temp[i];
        }
        return result;
    }
}
