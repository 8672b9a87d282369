/*
 * Picks one database service for the process from system properties on first use and caches it.
 * When install.db.type names Derby (in any case), a Derby service is built on a port read from
 * install.derby.port. Any other value, or none, gives a service that leaves start, stop and
 * backups to an outside database. Construction failures are logged as fatal and rethrown as a
 * runtime persistence error.
 */
package com.torrotix.anthill3.services.database;

import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

import org.apache.log4j.Logger;

abstract public class DatabaseService {
    protected static final Logger log = Logger.getLogger(DatabaseService.class.getName());

    private static DatabaseService instance = null;
    
    public static final String ORACLE_DB = "oracle";
    public static final String DERBY_DB = "derby";
    public static final String MYSQL_DB  = "mysql";
    public static final String SQLSERVER_BD = "sqlserver";


    /**
     * Synchronized so that concurrent first calls build only one instance; later calls return the
     * cached one without reading the properties again.
     */
    public static synchronized DatabaseService getInstance() {
        if (instance == null) {
            final String dbType = System.getProperty("install.db.type");
            
            try {
                if (DERBY_DB.equalsIgnoreCase(dbType)) {
                    final String dbPortString = System.getProperty("install.derby.port");
                    
                    // Blank or non-numeric port text falls back to 11366. For example, "abc" and "
                    // " both give 11366, and so does " 1527 ", because only the blank check trims
                    // the text.
                    int port = 11366;
                    if (dbPortString != null && dbPortString.trim().length() > 0) {
                        try {
                            port = Integer.parseInt(dbPortString);
                        }
                        catch (NumberFormatException nfe) {
                            // ignore and use port=11366
                        }
                    }
                    
                    instance = new DerbyDatabaseService(port);
                }
                else {
                    instance = new DefaultDatabaseService();
                }
            }
            catch (Exception e) {
                String s = "Error occurred loading the Database Service: " + e.getMessage();
                DatabaseService.log.fatal(s);
                throw new PersistenceRuntimeException(s, e);
            }
        }
        return instance;
    }

    abstract public void startDatabase() throws Exception;
    abstract public void stopDatabase() throws Exception;

    abstract public DatabaseBackUp backUpDatabase() throws Exception;
    abstract public DatabaseBackUp[] getBackUps() throws Exception;

    abstract public void deleteBackUp(DatabaseBackUp backUp) throws Exception;
    abstract public void restoreBackUp(DatabaseBackUp backUp) throws Exception;
}
