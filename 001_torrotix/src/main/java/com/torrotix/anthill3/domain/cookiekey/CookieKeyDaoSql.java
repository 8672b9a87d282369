/*
 * Stores and reads back a single CookieKey row. insert refuses to write when a key can already be
 * restored, and update and delete always throw. Every restore variant, whatever id it is given,
 * runs the RESTORE statement and builds a key from the KEY_STRING column of the first row it
 * returns.
 */
package com.torrotix.anthill3.domain.cookiekey;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This class is used to persist CookieKey objects in the database.
 */
public class CookieKeyDaoSql extends DaoSql {
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        PreparedStatement stmt = null;
        
        try {
            // Checks the one-key rule before writing. The PersistenceException thrown when a key
            // exists is caught by the catch block below and wrapped in a new PersistenceException
            // with the generic message, so callers find it as the cause.
            CookieKey existing = (CookieKey) restore();
            if (existing != null) {
                throw new PersistenceException("Only one CookieKey object can be stored, one already exists!");
            }
            CookieKey key = (CookieKey) target;

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // The key string is the only parameter bound to the INSERT statement.
            stmt.setString(1, key.getKeyString());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        // CookieKey can not be updated. It can only be inserted once.
        throw new PersistenceException("CookieKeyDaoSql can not be updated");
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(Persistent target) throws PersistenceException {
        // CookieKey can not be deleted
        throw new PersistenceException("CookieKeyDaoSql can not be deleted");
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.lang.Long)
     */
    public Persistent restore(Long id) 
    throws PersistenceException {
        // The id is ignored. Since insert allows only one key, restoring by any id, null included,
        // returns the same stored key or null.
        return restore();
    }
    
    /**
     * Restores the single stored CookieKey.
     *
     * @return Persistent or NULL if object doesn't exist
     * @throws PersistenceException
     */
    public Persistent restore() 
    throws PersistenceException {
        
        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE"));

            rs = stmt.executeQuery();
            
            // restore(ResultSet) moves the cursor at most once, so only the first row becomes a
            // key, and an empty result gives null.
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    public Persistent restore(ResultSet rs) 
    throws PersistenceException {
        
        CookieKey result = null;

        try {
            // No row means no key has been stored yet, so result stays null instead of an
            // exception being thrown.
            if (rs.next()) {
                String keyString = rs.getString("KEY_STRING");

                result = new CookieKey(keyString);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }
}
