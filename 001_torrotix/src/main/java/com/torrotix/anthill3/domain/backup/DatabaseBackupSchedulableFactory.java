/*
 * Singleton that loads the one DatabaseBackupSchedulable from the current UnitOfWork.
 */
package com.torrotix.anthill3.domain.backup;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class DatabaseBackupSchedulableFactory extends Factory {

    private static DatabaseBackupSchedulableFactory instance = new DatabaseBackupSchedulableFactory();

    public static DatabaseBackupSchedulableFactory getInstance() {
        return instance;
    }
    
    protected DatabaseBackupSchedulableFactory() {
    }
    
    
	public DatabaseBackupSchedulable restore() throws PersistenceException {

		UnitOfWork scope = UnitOfWork.getCurrent();

		// Always id 1, matching the id the DatabaseBackupSchedulable constructor sets, so every
		// call asks for the same object.
		DatabaseBackupSchedulable result = scope.restore(DatabaseBackupSchedulable.class, Long.valueOf(1));

		return result;
	}
}
