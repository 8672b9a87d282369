/*
 * Reads and writes the holders of a lockable resource in the LOCK_HOLDER table, one row per holder
 * handle, stored as class name and id and keyed by the resource id. storeLockHolders writes only
 * the pending changes of a persistent set, inserts first and then deletes, in one JDBC
 * transaction, then fixates the set; restoreLockHolders reads every row back into a fixated set.
 * setDataSource has to be called before either, as LockHolderManagerFactory.create does.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class LockHolderManager {

    private static final Logger log =
        Logger.getLogger(LockHolderManager.class.getName());

    /**
     * The parameters are bound in column order: resource id, holder class name, holder id.
     */
    private static final String INSERT_LOCK_HOLDER =
            "INSERT INTO LOCK_HOLDER (LOCK_RES_ID, HOLDER_CLASS, HOLDER_ID) VALUES (?, ?, ?)";
    private static final String DELETE_LOCK_HOLDER =
            "DELETE FROM LOCK_HOLDER WHERE LOCK_RES_ID=? AND HOLDER_CLASS=? AND HOLDER_ID=? ";
    /**
     * The rows are read by column name, so only HOLDER_CLASS and HOLDER_ID are used.
     */
    private static final String RESTORE_LOCK_HOLDERS_FOR_LOCK =
            "SELECT * FROM LOCK_HOLDER WHERE LOCK_RES_ID=?";

    private DataSource dataSource = null;

    public LockHolderManager() {
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void storeLockHolders(LockableResource lockResource, PersistentSet holderSet)
            throws PersistenceException {
        storeLockHoldersArray(lockResource.getId(), holderSet);
    }

    public PersistentHashSet restoreLockHolders(LockableResource lockResource)
            throws PersistenceException {
        // A resource that has not been stored yet has no rows, so an empty set is returned without
        // a query.
        if (lockResource.isNew()) {
            return new PersistentHashSet();
        }
        return restoreLockHoldersArray(lockResource.getId());
    }

    private void storeLockHoldersArray(long lockResourceId, PersistentSet holderSet)
            throws PersistenceException {

        // Only the set's pending insertions and deletions are written; holders that are unchanged
        // are not touched.
        Object[] newEntries = holderSet.getInsertedArray();
        Object[] deletedEntries = holderSet.getDeletedArray();

        Connection conn = null;
        PreparedStatement stmt = null;

        int col;

        try {
            conn = dataSource.getConnection();
            // Auto-commit is off, so every insert and delete is committed or rolled back together.
            conn.setAutoCommit(false);

            stmt = conn.prepareStatement(INSERT_LOCK_HOLDER);

            Handle holderHandle;
            int i;
            for (i = 0; i < newEntries.length; i++) {
                col = 0;
                holderHandle = (Handle) newEntries[i];
                stmt.setLong(++col, lockResourceId);
                stmt.setString(++col, holderHandle.getTargetClass().getName());
                stmt.setLong(++col, holderHandle.getId());
                stmt.executeUpdate();
            }
            // Only the insert statement is closed here; the connection stays open for the deletes
            // and the commit.
            close(null, null, stmt);

            stmt = conn.prepareStatement(DELETE_LOCK_HOLDER);

            for (i = 0; i < deletedEntries.length; i++) {
                col = 0;
                holderHandle = (Handle) deletedEntries[i];
                stmt.setLong(++col, lockResourceId);
                stmt.setString(++col, holderHandle.getTargetClass().getName());
                stmt.setLong(++col, holderHandle.getId());
                stmt.executeUpdate();
            }
            close(null, null, stmt);

            conn.commit();

            // The set is fixated only after the commit, so a failed store keeps its pending
            // changes for the next one.
            holderSet.fixate();
        }
        catch (SQLException e) {
            if (conn != null) {
                try {
                    // The rollback undoes any rows already written; a failed rollback is only
                    // logged, so the original SQLException is the one thrown.
                    conn.rollback();
                }
                catch (SQLException e2) {
                    // log it
                    log.debug(e2.getMessage(), e2);
                }
            }
            throw new PersistenceException(e);
        }
        finally {
            // Closing a statement that is already closed has no effect under JDBC, so the
            // statement closed above can be passed again.
            close(null, conn, stmt);
        }
    }


    private PersistentHashSet restoreLockHoldersArray(long lockId)
            throws PersistenceException {
        PersistentHashSet resultSet = new PersistentHashSet();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = dataSource.getConnection();
            stmt = conn.prepareStatement(RESTORE_LOCK_HOLDERS_FOR_LOCK);
            stmt.setLong(1, lockId);

            rs = stmt.executeQuery();

            Handle holderHandle;
            String clazz;
            Long id;
            while (rs.next()) {
                clazz = rs.getString("HOLDER_CLASS");
                id = rs.getLong("HOLDER_ID");
                // Each row becomes a handle from the stored class name and id, matching how
                // storeLockHoldersArray writes them.
                holderHandle = new Handle(clazz, id);
                resultSet.add(holderHandle);
            }

            // Fixating marks the restored handles as saved, so the next store does not insert them
            // again.
            resultSet.fixate();
        }
        catch (Exception e) {
            // Any failure, checked or unchecked, is wrapped in a PersistenceException.
            throw new PersistenceException("Error restoring Lock Holders from database", e);
        }
        finally {
            close(rs, conn, stmt);
        }

        return resultSet;
    }

    /**
     * Closes the result set, then the statement, then the connection; each failure is swallowed so
     * the later ones are still closed, and null arguments are skipped.
     */
    protected void close(ResultSet rs, Connection conn, PreparedStatement stmt) {
        // assures that all things opened have been closed in the case an error happened.
        if (rs != null) {
            try {
                rs.close();
            }
            catch(Exception ex) {
            }
        }

        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
            }
        }

        if (conn != null) {
            try {
                conn.close();
            }
            catch (Exception e) {
            }
        }
    }

}
