/*
 * Persists locks as one lock row plus one row per locked resource, and rebuilds locks from joined
 * result rows. insert writes the lock row and then the resource rows, update replaces only the
 * resource rows, and delete removes the resource rows before the lock row. Storing resource rows
 * also stamps each resource's last-used time. On reading, rows that share an ID are folded into
 * one PersistentLock, and its resources are loaded by dereferencing their handles. Restored locks
 * are given version 0, and update never changes the version.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PersistentLockDaoSql extends DaoSql<PersistentLock> {
    private static final Logger log =
        Logger.getLogger(PersistentLockDaoSql.class.getName());

    public PersistentLockDaoSql() {
        super();
    }

    /**
     * Keys passed to getStatement to get the SQL for the per-resource lock rows and for the
     * resource last-used update; the other statements use the literal keys INSERT, DELETE and
     * RESTORE_ALL.
     */
    static final String INSERT_RESOURCE_LOCK = 
        "INSERT_RESOURCE_LOCK";
    
    static final String DELETE_RESOURCE_LOCKS =
        "DELETE_RESOURCE_LOCKS";
    
    static final String UPDATE_RESOURCE_LAST_USED = 
        "UPDATE_RESOURCE_LAST_USED";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(PersistentLock target) 
    throws PersistenceException {
        final long id = target.getId();
        PreparedStatement stmt = null;
        try {
            int col = 0;
            stmt = getConnection().prepareStatement(
                    getStatement("INSERT"));
            stmt.setLong(++col, id);
            // Constant 0 in the second column; together with setVer(0L) on restore, lock versions
            // stay at 0.
            stmt.setLong(++col, 0L);
            stmt.setString(++col, 
                    target.getAcquirerHandle().getTargetClass().getName());
            stmt.setLong(++col, target.getAcquirerHandle().getId());
            stmt.executeUpdate();         
            
            // Resource rows are written only after the lock row; any PersistenceException they
            // raise is caught below and wrapped a second time.
            insertResourceLocks(target);
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    private void insertResourceLocks(PersistentLock lock) 
    throws PersistenceException {
        final long id = lock.getId();
        PreparedStatement stmt = null;
        PreparedStatement lastUsedStmt = null;
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(INSERT_RESOURCE_LOCK));
            lastUsedStmt = getConnection().prepareStatement(
                    getStatement(UPDATE_RESOURCE_LAST_USED));
                       
            // One timestamp is taken before the loop, so every resource in this lock gets the same
            // last-used time.
            final Date lastUsed = new Date();
            for (LockableResource resource : lock.getResourceList()) {
                int col = 0;
                stmt.setLong(++col, id);
                stmt.setLong(++col, resource.getId());
                // The exclusive flag is stored as 1 or 0; the readers treat any non-zero value as
                // exclusive.
                stmt.setInt(++col, lock.isExclusive(resource) ? 1 : 0);
                stmt.executeUpdate();      

                // Parameter 1 is the timestamp and parameter 2 is the resource id; both are bound
                // again on each pass, so one prepared statement serves every resource. An empty
                // resource list runs neither statement.
                DaoSql.DaoSqlHelper.setTimestamp(lastUsedStmt, 1, lastUsed);
                lastUsedStmt.setLong(2, resource.getId());
                lastUsedStmt.executeUpdate();
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Lock in database", e);
        }
        finally {
            close(stmt);
            close(lastUsedStmt);
        }
    }

    private void deleteResourceLocks(PersistentLock lock) 
    throws PersistenceException {
        final long id = lock.getId();
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(
                    getStatement(DELETE_RESOURCE_LOCKS));
            stmt.setLong(1, id);
            stmt.executeUpdate();      
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(PersistentLock target) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            // Replaces the resource set by deleting every resource row for this lock id and
            // reinserting the current list; the lock row, including the holder and version, is not
            // rewritten.
            deleteResourceLocks(target);
            insertResourceLocks(target);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(
     * com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void delete(PersistentLock target) 
    throws PersistenceException {
        final long id = target.getId();
        PreparedStatement stmt = null;
        try {
            // Resource rows are removed first, so no rows keyed by this lock id remain once the
            // lock row is deleted.
            deleteResourceLocks(target);
            
            stmt = getConnection().prepareStatement(
                    getStatement("DELETE"));
            stmt.setLong(1, id);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Lock in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    public PersistentLock[] restoreAll() 
    throws PersistenceException {
        PersistentLock[] result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_ALL"));

            rs = stmt.executeQuery();
            result = readPersistentLocks(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Locks from database", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(
     * java.sql.ResultSet)
     */
    public PersistentLock restore(ResultSet rs) 
    throws PersistenceException {
        // Reads every row of rs into a single lock; returns null when rs has no rows.
        PersistentLock result = null;

        try {
            result = readPersistentLock(rs);
        }
        catch (Exception e) {
            throw new PersistenceException(
                    "Error restoring LockableResource from database", e);
        }
        
        return result;
    }
    
    /**
     * Groups consecutive rows by ID: a new lock starts whenever the ID differs from the previous
     * row's, so the query has to return rows grouped by ID. For IDs 5, 5, 7 the result holds two
     * locks, with lock 5 holding two resources; for 5, 7, 5 it holds three locks, with lock 5
     * appearing twice.
     */
    private PersistentLock[] readPersistentLocks(ResultSet rs) 
    throws Exception {
        List lockList = new ArrayList();
        PersistentLock current = null;
        
        while (rs.next()) {
            // getLong yields 0 for SQL NULL; the value is boxed so that equals can compare it with
            // getId().
            final Long id = (Long) rs.getLong("ID");
            
            if (current == null || !current.getId().equals(id)) {
                final Handle acquirerHandle = 
                    DaoSql.DaoSqlHelper.readHandle(rs, "HOLDER_CLASS", "HOLDER_ID");
                
                // The holder and ID come from the first row of each group; later rows of the same
                // group only add resources.
                current = new PersistentLock(acquirerHandle, false);
                current.setId(id);
                current.setVer(0L);
                lockList.add(current);
            }
            
            // The handle is built from LOCK_RES_ID and dereferenced to load the LockableResource
            // for this row.
            final Handle lockResHandle = 
                DaoSql.DaoSqlHelper.readHandle(rs, LockableResource.class, "LOCK_RES_ID");
            final LockableResource lockRes = 
                (LockableResource) lockResHandle.dereference();
            
            current.addResource(lockRes);
            if (rs.getInt("IS_EXCLUSIVE") != 0) {
                current.setExclusive(lockRes);
            }
        }
        
        return (PersistentLock[]) lockList.toArray(
            new PersistentLock[lockList.size()]);
    }
    
    /**
     * Uses the same row mapping as readPersistentLocks but without grouping by ID: every row adds
     * its resource to the lock built from the first row, even if a later row carries a different
     * ID.
     */
    private PersistentLock readPersistentLock(ResultSet rs) 
    throws Exception {
        PersistentLock result = null;

        while (rs.next()) {
            
            if (result == null) {
                final Long id = rs.getLong("ID");
                final Handle acquirerHandle = 
                    DaoSql.DaoSqlHelper.readHandle(rs, "HOLDER_CLASS", "HOLDER_ID");
                
                result = new PersistentLock(acquirerHandle, false);
                result.setId(id);
                result.setVer(0L);
            }
            
            final Handle lockResHandle = 
                DaoSql.DaoSqlHelper.readHandle(rs, LockableResource.class, "LOCK_RES_ID");
            final LockableResource lockRes = 
                (LockableResource) lockResHandle.dereference();
            
            result.addResource(lockRes);
            if (rs.getInt("IS_EXCLUSIVE") != 0) {
                result.setExclusive(lockRes);
            }
        }
        
        return result;
    }}
