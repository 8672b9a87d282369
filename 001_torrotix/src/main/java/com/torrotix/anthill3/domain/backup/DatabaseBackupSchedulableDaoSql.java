/*
 * Data access for the backup schedule that stores nothing: insert, update and delete do nothing,
 * and restoreAll wraps a single restore call, so callers always get exactly one freshly built
 * schedulable object.
 */
package com.torrotix.anthill3.domain.backup;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

public class DatabaseBackupSchedulableDaoSql extends DaoSql {
    
    @Override
    public void insert(Persistent object) throws PersistenceException {
        // Auto-created
    }
    
    @Override
    public void update(Persistent object) throws PersistenceException {
        // Auto-created
    }
    
    @Override
    public Persistent restore(Long id) throws PersistenceException {
        // The id argument is ignored. Each call returns a new instance with id 1.
        return new DatabaseBackupSchedulable();
    }
    
    @Override
    public void delete(Persistent object) throws PersistenceException {
        // Auto-created
    }
    
    @Override
    public Persistent[] restoreAll() throws PersistenceException {
        // Passes 1 only to satisfy the signature; restore ignores it, so the array always holds
        // one element.
        return new Persistent[] { restore(Long.valueOf(1)) };
    }
    
}
