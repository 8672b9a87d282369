/*
 * Saves repository triggers as SQL rows and rebuilds them from those rows. Insert and update write
 * the id, version, concrete class name, repository and trigger-code ids, an inverted active flag,
 * the priority id and the trigger's XML form. Update uses the version column for optimistic
 * locking. restore reads one row, picks a marshaller by the stored class name, then sets the
 * separately stored fields. restoreForRepository runs a named query by repository id and passes
 * its result set to restore.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Generic over the trigger subtype; the concrete class name is stored with each row so restore can
 * rebuild the right subclass.
 */
public class RepositoryTriggerDaoSql<T extends RepositoryTrigger>
extends DaoSql<T> {
    private static final Logger log = Logger.getLogger(RepositoryTriggerDaoSql.class.getName());
    
    /**
     * Key of the named statement, fetched through getStatement, that looks up a trigger by
     * repository id.
     */
    private static final String RESTORE_FOR_REPOSITORY = "RESTORE_FOR_REPOSITORY"; 
    
    
    @Override
    public void insert(T target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        RepositoryTrigger trigger = (RepositoryTrigger) target;
        
        PreparedStatement stmt = null;
        // col counts parameter positions, so the order of the set calls must match the
        // placeholders of the INSERT statement.
        int col = 1;
        try {
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(col++, id);
            stmt.setLong(col++, ver);
            stmt.setString(col++, trigger.getClass().getName());
            stmt.setLong(col++, trigger.repositoryHandle.getId());
            stmt.setLong(col++, trigger.triggerCodeHandle.getId());
            // The column stores inactivity, so an active trigger writes 0 and an inactive one
            // writes 1; restore reverses this.
            stmt.setInt(col++, trigger.isActive() ? 0 : 1);
            stmt.setInt(col++, trigger.getPriority().getId());

            // The whole trigger is also marshalled to XML as the eighth parameter, after the seven
            // scalar columns.
            DaoSqlHelper.setXml(stmt, col++, trigger);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing RepositoryTrigger in database", e);
        }
        finally {
            close(stmt);
        }
    }


    @Override
    public void update(T target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The row is written only if it still holds oldVer; for example, a trigger loaded at
        // version 3 writes version 4 where the stored version is 3.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        RepositoryTrigger trigger = (RepositoryTrigger) target;

        PreparedStatement stmt = null;
        int updateCount = 0;
        int col = 1;
        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(col++, newVer);
            stmt.setLong(col++, trigger.repositoryHandle.getId());
            stmt.setLong(col++, trigger.triggerCodeHandle.getId());
            stmt.setInt(col++, trigger.isActive() ? 0 : 1);
            stmt.setInt(col++, trigger.getPriority().getId());

            DaoSqlHelper.setXml(stmt, col++, trigger);

            // id and oldVer come last, after the XML, as the parameters that select the row.
            stmt.setLong(col++, id);
            stmt.setLong(col++, oldVer);

            updateCount = stmt.executeUpdate();
            // No row matched both the id and the old version, so another writer changed or removed
            // it after it was read.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version moves forward only after a successful write, so a failed
            // update leaves the object at its old version.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating RepositoryTrigger in database", sqle);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error updating RepositoryTrigger in database", e);
        }
        finally {
            close(stmt);
        }
    }


    @Override
    public T restore(ResultSet rs) 
    throws PersistenceException {
        RepositoryTrigger result = null;
        
        try {

            // Reads at most one row; an empty result set returns null.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String className = rs.getString("CLASS");
                Long repositoryId = rs.getLong("REPOSITORY_ID");
                Handle repositoryHandle = new Handle(Repository.class, repositoryId);
                Long triggerCodeId = rs.getLong("TRIGGER_CODE_ID");
                Handle triggerCodeHandle = new Handle(TriggerCode.class, triggerCodeId);

                // Reverses the flag written by insert and update: a stored 0 means active.
                boolean isActive = rs.getInt("INACTIVE") == 0;
                WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(rs.getInt("PRIORITY"));
    
                Reader dr = rs.getCharacterStream("DATA");
    
                // The marshaller is chosen by the stored class name, so the XML is decoded into
                // the saved subclass before the column values are set on it.
                result = (RepositoryTrigger) getMarshaller(className).loadFrom(dr);
                result.setId(id);
                result.setVer(ver);
                result.repositoryHandle = repositoryHandle;
                result.triggerCodeHandle = triggerCodeHandle;
                result.priority = priority;
                result.isActive = isActive;
            }
    
            return (T) result; 
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring RepositoryTrigger from database", e);
        }
    }
    
    
    public RepositoryTrigger restoreForRepository(Handle handle)
    throws PersistenceException {
        RepositoryTrigger result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_REPOSITORY));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();

            // restore moves the cursor itself, so only the first row of the query becomes a
            // trigger.
            result = (RepositoryTrigger) restore(rs); 
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring RepositoryTrigger", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring RepositoryTrigger", e);
        }
        finally {
            // Closes both the result set and the statement, whether or not restore succeeded.
            close(rs, stmt);
        }
        
        return result;
    }
}
