package com.torrotix.anthill3.domain.singleton;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Only ServerSettings goes through the static cache. Every other Singleton class is read from the
 * database on each restore.
 */
public class SingletonDaoSql extends DaoSql {
    
    private static final String RESTORE_SINGLETON = "RESTORE_SINGLETON";

    /**
     * We cache the ServerSettings so subsequent calls don't hit the database
     */
    private static volatile ServerSettings serverSettings;

    /**
     * If a ServerSettings is stored, cache it.
     */
    public void insert(Persistent target) throws PersistenceException {
        // The cache is refreshed only after the write succeeds. If super.insert throws, the cached
        // settings stay as they were.
        super.insert(target);

        if (target instanceof ServerSettings) {
            serverSettings = ((ServerSettings)target).duplicateForCache();
        }
    }

    /**
     * If a ServerSettings is stored, cache it.
     */
    public void update(Persistent target) throws PersistenceException {
        // Same ordering as insert: write first, then refresh the cache.
        super.update(target);

        if (target instanceof ServerSettings) {
            serverSettings = ((ServerSettings)target).duplicateForCache();
        }
    }

    /**
     * We try to cache the global singletons (which is currently just the ServerSettings).
     */
    public Singleton restoreSingleton(
            Class clazz) 
        throws PersistenceException {
            
        if (ServerSettings.class.equals(clazz)) {
            // Only the first restore, or one after the cache was left empty, queries the database.
            if (serverSettings == null) {
                serverSettings = (ServerSettings)restoreSingletonNoCache(clazz);
            }
            // Callers receive the result of duplicateForCache, never the cached field itself.
            return serverSettings == null ? null : (Singleton)(serverSettings.duplicateForCache());
        }
        else {
            return restoreSingletonNoCache(clazz);
        }
    }

    /**
     * Restores a Singleton class from the database
     * 
     * @param clazz the Singleton class to restore
     * @return a Singleton object if successful, null otherwise
     * @throws PersistenceException
     */
    public Singleton restoreSingletonNoCache(
            Class clazz) 
        throws PersistenceException {
            
        Singleton result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // Create and execute the query statement
            stmt = getConnection().prepareStatement(getStatement(RESTORE_SINGLETON));
            
            // Add the name to the statement
            stmt.setString(1,clazz.getName());
            
            // Execute the query
            rs = stmt.executeQuery();
            
            // Restore the Singleton 
            result = (Singleton)restore(rs);
        }
        catch (SQLException e) {
            // The statement is looked up by the RESTORE_SINGLETON key and bound to the class's
            // fully qualified name.
            throw new PersistenceException("Error restoring Singletons", e);
        }
        catch (Exception e) {
            // Any other failure, such as the cast of the restored object, is also wrapped as a
            // PersistenceException.
            throw new PersistenceException("Unknown error restoring Singleton", e);
        }
        finally {
            // Runs on every path, including after an exception. The connection itself is not
            // closed here.
            close(rs, stmt);
        }
        
        return result;
    }
}
