package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SQL persistence for TriggerCode. Statement text is looked up by key through getStatement, and
 * bind order must match the placeholders in those statements.
 */
public class TriggerCodeDaoSql extends DaoSql {
    private static final Logger log = Logger.getLogger(TriggerCodeDaoSql.class.getName());

    private static final String RESTORE_FOR_REPOSITORY = "RESTORE_FOR_REPOSITORY";
    private static final String RESTORE_FOR_OWNER = "RESTORE_FOR_OWNER";
    private static final String RESTORE_FOR_CODE = "RESTORE_FOR_CODE";
    
    public void insert(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        TriggerCode trigger = (TriggerCode) target;
        
        PreparedStatement stmt = null;
        
        // Bind order for INSERT: id, version, code, owner class name, owner id.
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(col++, id);
            stmt.setLong(col++, ver);
            stmt.setString(col++, trigger.getCode());
            // The owner is stored as a class name plus an id, the same pair restore reads back
            // into a Handle.
            stmt.setString(col++, trigger.ownerHandle.getTargetClass().getName());
            stmt.setLong(col++, trigger.ownerHandle.getId());
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing TriggerCode in database", e);
        }
        finally {
            close(stmt);
        }
    } // insert
    
    
    public void update(Persistent target)
    throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        
        log.debug("id: " + id + ", oldVer: " + oldVer);
        
        // Optimistic locking: the row is written with oldVer + 1 (for example 4 becomes 5), but
        // only where the stored version still equals oldVer.
        long newVer = oldVer + 1;
        
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        TriggerCode trigger = (TriggerCode) target;
        
        PreparedStatement stmt = null;

        // We need to keep track of the number of records affected to detect 
        // concurrent modifications. If no records were affected by the update
        // then we must assume it's because the 'ver' didn't match the given
        // version in the where statement, which means that we have a 
        // concurrent modification going on.
        int updateCount = 0;
        
        int col = 1;
        
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            
            // Bind order for UPDATE: new version, code, owner class, owner id, then id and old
            // version for the WHERE clause.
            stmt.setLong(col++, newVer);
            stmt.setString(col++, trigger.getCode());
            stmt.setString(col++, trigger.ownerHandle.getTargetClass().getName());
            stmt.setLong(col++, trigger.ownerHandle.getId());
            stmt.setLong(col++, id);
            stmt.setLong(col++, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // Check for concurrent modification
            if (updateCount == 0) {
                // This is thrown inside the try, so the catch below rewraps it; callers receive a
                // PersistenceException whose cause is the ConcurrentModificationException.
                throw new ConcurrentModificationException();
            }
            
            // Now update the version so the persistent doesn't have to refresh
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating TriggerCode in database", e);
        }
        finally {
            close(stmt);
        }
    } // update
    
    
    /**
     * This method retrieves info from the database and re-constructs the
     * target object.
     * @return the TriggerCode for the next row of the result set, or null if there is none.
     */
    public Persistent restore(ResultSet rs)
    throws PersistenceException {
        TriggerCode result = null;

        try {
            // Each call advances the cursor by one row. Returning null once the rows run out is
            // what ends the loop in restoreAll.
            if (rs.next()) {
                // getLong returns 0 when the column is SQL NULL.
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String code = rs.getString("CODE");
                Long ownerId = rs.getLong("OWNER_ID");
                String ownerClassName = rs.getString("OWNER_CLASS");
                
                Handle ownerHandle = new Handle(ownerClassName, ownerId);
                // Uses the restore constructor, which keeps the stored code.
                result = new TriggerCode(ownerHandle, code);
                result.setId(id);
                result.setVer(ver);
            }

            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring TriggerCode from database", e);
        }
    } // restore


    /**
     * This method retrieves a list of all the trigger codes.
     * 
     * @return an array of persistent objects that can be cast into TriggerCodes
     * 
     * @throws PersistenceException when the database connection, SQL, or parameter 
     *  value is bad.
     */
    public Persistent[] restoreAll()
    throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement("RESTORE_ALL"));
            rs = stmt.executeQuery();

            Persistent target = null;

            // Process all of the triggers
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        // The array is created as TriggerCode[] so callers can cast its elements, or the array
        // itself, to TriggerCode.
        TriggerCode[] result = new TriggerCode[resultList.size()];
        resultList.toArray(result);

        return result;
    } // restoreAll
    
    /**
     * @param code
     */
    public TriggerCode restoreForCode(String code) throws PersistenceException {
        TriggerCode result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_CODE));
            stmt.setString(1, code);

            rs = stmt.executeQuery();

            // Only the first matching row is read. The result is null when no row has this code.
            result = (TriggerCode) restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    } // restoreForCode

    /**
     * @param handle
     */
    public TriggerCode restoreForOwner(Handle handle) throws PersistenceException {
        TriggerCode result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_OWNER));
            // Owner lookup uses the same class name and id pair that insert stores. Only the first
            // matching row is returned; the result is null if none matches.
            stmt.setString(1, handle.getTargetClass().getName());
            stmt.setLong(2, handle.getId());

            rs = stmt.executeQuery();

            result = (TriggerCode) restore(rs);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring TriggerCode", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring TriggerCode", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    } // restoreForOwner

    
    /**
     * Removes the record from the database with the ID of the given target.
     * 
     * @param target The persistent object to remove. If no record is
     *          deleted, a PersistenceException is thrown.
     */
    public void delete(Persistent target)
    throws PersistenceException {
        long id = target.getId();

        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            
            // A missing row is an error here, not a no-op.
            deleteCount = stmt.executeUpdate();

            if (deleteCount == 0) {
                // Only SQLException is caught below, so this PersistenceException propagates
                // unchanged.
                throw new PersistenceException("Could not delete TriggerCode!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting TriggerCode in database", sqle);
        }
        finally {
            close(stmt);
        }
    } // delete
} // TriggerCodeDaoSql
