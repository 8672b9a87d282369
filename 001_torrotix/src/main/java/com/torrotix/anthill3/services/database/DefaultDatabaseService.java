package com.torrotix.anthill3.services.database;

/**
 * This service is for databases that are not started or backed up by the
 * application itself. Starting and stopping do nothing.
 */
public class DefaultDatabaseService extends DatabaseService {

    protected DefaultDatabaseService() throws Exception {
    }


    public synchronized void startDatabase() throws Exception {
        // do nothing
    }

    
    public synchronized void stopDatabase() throws Exception {
        // do nothing
    }


    /**
     * Every backup operation throws UnsupportedOperationException. Callers reaching this service
     * through getInstance must expect it whenever the database type is not derby.
     */
    public synchronized DatabaseBackUp backUpDatabase() throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

    public DatabaseBackUp[] getBackUps() throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

    public void deleteBackUp(DatabaseBackUp backUp) throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

    public void restoreBackUp(DatabaseBackUp backUp) throws Exception {
        throw new UnsupportedOperationException("Database backup not supported");
    }

}
