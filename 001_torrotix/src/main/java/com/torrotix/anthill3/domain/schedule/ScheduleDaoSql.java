package com.torrotix.anthill3.domain.schedule;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.collections.PersistentHashSet;
import com.torrotix.persistence.collections.PersistentSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores a Schedule whole as XML, with its name in a column of its own for the lookup by name.
 * The handles of the schedule's Schedulables are kept as rows beside it and restored lazily, as a
 * set of their own.
 */
public class ScheduleDaoSql
extends DaoSql<Schedule> {

    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_FOR_SCHEDULABLE = "RESTORE_FOR_SCHEDULABLE";
    private static final String RESTORE_SCHEDULABLE_HANDLE_SET = "RESTORE_SCHEDULABLE_HANDLE_SET";
    private static final String INSERT_SCHEDULABLE = "INSERT_SCHEDULABLE";
    private static final String DELETE_SCHEDULABLE = "DELETE_SCHEDULABLE";
    private static final String UPDATE_NAME = "UPDATE_NAME";

    /**
     * Binds id, version, class name, name and the XML, in that order.
     */
    @Override
    public void insert(Schedule target) throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT));
            int col = 0;
            stmt.setLong(++col, target.getId());
            stmt.setLong(++col, target.getVer());
            stmt.setString(++col, target.getClass().getName());
            stmt.setString(++col, target.getName());
            DaoSqlHelper.setXml(stmt, ++col, target);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }

        storeSchedulableHandleSet(target);
    }

    /**
     * The generic update, then the name it leaves out, then the changes to the Schedulables.
     */
    @Override
    public void update(Schedule target) throws PersistenceException {
        super.update(target);

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE_NAME));
            stmt.setString(1, target.getName());
            stmt.setLong(2, target.getId());
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating " + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }

        storeSchedulableHandleSet(target);
    }

    public Schedule restoreForName(String name) throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_NAME, name);
    }

    /**
     * @return the schedule holding the Schedulable, or null if none does
     */
    public Schedule restoreForSchedulable(Handle schedulableHandle) throws PersistenceException {
        return restoreSingleForQuery(RESTORE_FOR_SCHEDULABLE,
                schedulableHandle.getTargetClass().getName(), schedulableHandle.getId());
    }

    /**
     * @return the handles of the schedule's Schedulables, as a set with no pending changes
     */
    public PersistentHashSet<Handle> restoreSchedulableHandleSet(Handle scheduleHandle)
    throws PersistenceException {
        Set<Handle> handles = new HashSet<Handle>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_SCHEDULABLE_HANDLE_SET));
            stmt.setLong(1, scheduleHandle.getId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                handles.add(DaoSqlHelper.readHandle(rs, "SCHEDULABLE_CLASS", "SCHEDULABLE_ID"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring the schedulables of a schedule", e);
        }
        finally {
            close(rs, stmt);
        }

        return new PersistentHashSet<Handle>(handles);
    }

    /**
     * Writes the handles added to and removed from the set since it was restored, then marks the
     * set clean. A set never restored nor changed has nothing to write.
     */
    private void storeSchedulableHandleSet(Schedule target) throws PersistenceException {
        if (!(target.schedulableHandleSet instanceof PersistentSet)) {
            return;
        }
        PersistentSet<Handle> set = (PersistentSet<Handle>) target.schedulableHandleSet;
        if (!set.isDirty()) {
            return;
        }

        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(INSERT_SCHEDULABLE));
            for (Handle handle : set.getInsertedSet()) {
                stmt.setLong(1, target.getId());
                stmt.setString(2, handle.getTargetClass().getName());
                stmt.setLong(3, handle.getId());
                stmt.executeUpdate();
            }
            close(stmt);
            stmt = null;

            stmt = getConnection().prepareStatement(getStatement(DELETE_SCHEDULABLE));
            for (Handle handle : set.getDeletedSet()) {
                stmt.setLong(1, target.getId());
                stmt.setString(2, handle.getTargetClass().getName());
                stmt.setLong(3, handle.getId());
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error storing the schedulables of a schedule", e);
        }
        finally {
            close(stmt);
        }

        set.fixate();
    }
}
