/*
 * Maps Maven repository objects to and from one table row holding the id, version, name,
 * description, URL, proxy reference, username, secured password and hash-verification flag. insert
 * writes the object's current version unchanged. update uses optimistic locking: it matches the
 * old version and writes the next one. restore builds one object from the next result row.
 */
package com.torrotix.anthill3.domain.maven.repository;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.proxy.Proxy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MavenRepositoryDaoSql 
extends DaoSql<MavenRepository> {
    private static final Logger log =
        Logger.getLogger(MavenRepositoryDaoSql.class.getName());

    public MavenRepositoryDaoSql() {
        super();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(Persistent)
     */
    public void insert(MavenRepository target) 
    throws PersistenceException {
        final long id = target.getId();
        final long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(
                    getStatement("INSERT"));
            
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            // The order of these parameters must match the column order of the INSERT statement,
            // because col is advanced by one per value.
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.name);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.description);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.url);
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.proxyHandle);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.username);
            // The password is written through setSecureValue, and restore reads it back with
            // readSecureString.
            DaoSql.DaoSqlHelper.setSecureValue(stmt, ++col, target.password);
            DaoSql.DaoSqlHelper.setBoolean(stmt, ++col, target.verifyHashes);
            
            stmt.executeUpdate();        
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(MavenRepository target) 
    throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic lock: for a stored version 3, the row is written with version 4, but only
        // where ID and VERSION still equal this id and 3.
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(
                    getStatement("UPDATE"));

            stmt.setLong(++col, newVer);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.name);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.description);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.url);
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, target.proxyHandle);
            DaoSql.DaoSqlHelper.setString(stmt, ++col, target.username);
            DaoSql.DaoSqlHelper.setSecureValue(stmt, ++col, target.password);
            DaoSql.DaoSqlHelper.setBoolean(stmt, ++col, target.verifyHashes);
            
            // The ID and the old version are bound last, after the eight data values, as the WHERE
            // parameters of the UPDATE statement.
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            
            final int updateCount = stmt.executeUpdate();
            // A count of zero means no row had this id with the old version, either because
            // another writer already raised the version or because the row is gone, so the change
            // is refused.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version advances only after the row has been updated; on any failure,
            // target keeps its old version.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (IOException ie) {
            throw new PersistenceException("Error updating object in database", ie);
        }
        catch (GeneralSecurityException e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(
     * java.sql.ResultSet)
     */
    public MavenRepository restore(ResultSet rs) 
    throws PersistenceException {
        MavenRepository result = null;
        
        try {
            // Reads only the next row of rs, so the caller must not have already advanced onto it;
            // if there is no row, null is returned.
            if (rs.next()) {
                final Long id = rs.getLong("ID");
                final long ver = rs.getLong("VERSION");
                result = new MavenRepository(false);
                
                result.setId(id);
                result.setVer(ver);
                
                result.name = rs.getString("NAME");
                result.description = rs.getString("DESCRIPTION");
                result.url = rs.getString("URL");
                // The proxy reference is rebuilt as a Proxy handle from PROXY_ID, mirroring the
                // setLong of proxyHandle on write.
                result.proxyHandle = DaoSql.DaoSqlHelper.readHandle(rs, Proxy.class, "PROXY_ID");
                result.username = rs.getString("USERNAME");
                result.password = DaoSql.DaoSqlHelper.readSecureString(rs, "PASSWORD");
                result.verifyHashes = DaoSql.DaoSqlHelper.readBoolean(rs, "VERIFY_HASHES");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return result;
    }
}
