package com.torrotix.anthill3.domain.cleanup;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This retains the persistence implementation for the cleanup config object.
 * 
 * <p>
 * The "DATA" field stores XML serialized object.
 * <p>
 */
public class CleanupConfigDaoSql
extends DaoSql<CleanupConfig> {
    //////////////////////////////
    // Class Constants

    private static final Logger log = Logger.getLogger(CleanupConfigDaoSql.class.getName());
    
    //////////////////////////////
    // SQL Statement Ids

    private static final String RESTORE_ALL_FOR_STATUS_GROUP = "RESTORE_ALL_FOR_STATUS_GROUP";
    /**
     * These are statement ids passed to getStatement to obtain the SQL text.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    
    static final String GET_PROJECT_NAMES_FOR_CLEANUP_CONFIG = "GET_PROJECT_NAMES_FOR_CLEANUP_CONFIG";
    
    //////////////////////////////
    // Implementation
    
    /**
     * Store a new CleanupConfig in the database. This assumes the object's id
     * and version have been set.
     * 
     * @param cleanupConfig the CleanupConfig to store
     * @throws PersistenceException if there is an error during the insert
     */
    @Override
    public void insert(CleanupConfig cleanupConfig)
    throws PersistenceException {
        long id = cleanupConfig.getId();
        long ver = cleanupConfig.getVer();

        PreparedStatement stmt = null;

        try {
            // Parameter order must match the INSERT placeholders: id, version, name, description,
            // XML data, status group id.
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, cleanupConfig.getName());
            stmt.setString(++col, cleanupConfig.getDescription());
            XMLMarshaller marshaller = getMarshaller(cleanupConfig); 
            String xml = marshaller.getString(cleanupConfig);
            // The stream length is the XML's character count, not its byte count.
            stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
            
            // This check runs after the statement is prepared. The IllegalStateException is
            // wrapped in a PersistenceException by the catch below.
            if (cleanupConfig.statusGroupHandle == null) {
                throw new IllegalStateException("Status Group Can Not Be Null");
            }
            Handle statusGroupHandle = cleanupConfig.statusGroupHandle;
            stmt.setLong(++col, statusGroupHandle.getId());

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error storing object in database",
                    e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Update a CleanupConfig that's stored in the database. This function
     * assumes the object's id and version have been set.
     * 
     * @param cleanupConfig the CleanupConfig to store
     * @throws PersistenceException if there is an error during the update
     * @throws ConcurrentModificationException if another user has updated the
     *         object in the database since we had retrieved it.
     */
    @Override
    public void update(CleanupConfig cleanupConfig)
    throws PersistenceException {
        long id = cleanupConfig.getId();
        long oldVer = cleanupConfig.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // Optimistic locking: the new version is written, and the row is matched on id and the old
        // version.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;

        int updateCount = 0;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            stmt.setLong(++col, newVer);
            stmt.setString(++col, cleanupConfig.getName());
            stmt.setString(++col, cleanupConfig.getDescription());
            XMLMarshaller marshaller = getMarshaller(cleanupConfig); 
            String xml = marshaller.getString(cleanupConfig);
            stmt.setCharacterStream(++col, new StringReader(xml), xml.length());
            Handle statusGroupHandle = cleanupConfig.statusGroupHandle;
            stmt.setLong(++col, statusGroupHandle.getId());
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            // Zero rows updated means the row was changed by someone else or deleted since it was
            // read.
            updateCount = stmt.executeUpdate();

            if (updateCount == 0) {
                // This is thrown inside the try and rethrown unwrapped by the catch below.
                throw new ConcurrentModificationException();
            }
            // The in-memory version advances only after the row update succeeded.
            cleanupConfig.setVer(newVer);
        }
        catch (ConcurrentModificationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error updating object in database",
                    e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Restores an object from the open result set.
     * 
     * @param rs a result set containing data for building the object
     * @return an object with data restored from the database, or null if there
     *         are no rows left in the result set
     * @throws PersistenceException if there is an error during restoration
     */
    @Override
    public CleanupConfig restore(ResultSet rs)
    throws PersistenceException {
        CleanupConfig result = null;

        try {
            // Each call consumes one row. It returns null once rows run out, and
            // restoreAllForStatusGroup loops on that.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                // getLong returns 0 for SQL NULL, so a missing group id yields a handle with id 0.
                Long statusGroupId = rs.getLong("STATUS_GROUP_ID");
                Handle statusGroupHandle = new Handle(StatusGroup.class,statusGroupId);
                Reader dr = rs.getCharacterStream("DATA");
                
                // The XML carries the remaining state. The name and group handle from their
                // columns override whatever the XML held.
                result = getMarshaller(CleanupConfig.class).loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                
                ClassMetaData cmd = ClassMetaData.get(CleanupConfig.class);
                FieldMetaData fmd = null;
    
                // Values are injected through field metadata rather than setName or
                // setStatusGroup, which call setDirty and need the loaded group.
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
    
                fmd = cmd.getFieldMetaData("statusGroupHandle");
                fmd.injectValue(result, statusGroupHandle);
            }
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring object from database",
                    e);
        }
    }
    
    /**
     * Restore the CleanupConfig with the specified name.
     * 
     * @param name
     * @return the CleanupConfig, or null
     * @throws PersistenceException if there is an error during restoration
     */
    public CleanupConfig restoreForName(String name)
    throws PersistenceException {
        CleanupConfig result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without querying.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(
                        getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);

                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException(
                        "Error restoring object from database",
                        e);
            } finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    
    /**
     * Restore all CleanupConfigs for the status group with the given handle.
     *
     * @param handle
     * @return CleanupConfig[]
     * @throws PersistenceException
     */
    public CleanupConfig[] restoreAllForStatusGroup(Handle handle)
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(
                    RESTORE_ALL_FOR_STATUS_GROUP));

            stmt.setLong(1, handle.getId());

            rs = stmt.executeQuery();
            
            
            CleanupConfig cleanupConfig = null;
            while ((cleanupConfig = restore(rs)) != null) {
                resultList.add(cleanupConfig);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring CleanupConfigs", e);
        }   
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring CleanupConfig", e);
        } 
        finally {
            close(rs, stmt);
        }
        CleanupConfig[] result = new CleanupConfig[resultList.size()];
        resultList.toArray(result);   
        return result;
    }
}
