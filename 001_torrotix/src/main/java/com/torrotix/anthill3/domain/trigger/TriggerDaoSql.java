/*
 * Maps triggers to rows of a SQL table through named statements fetched with getStatement, storing
 * each trigger's body as XML next to separate columns for workflow, server group, event script,
 * priority and enabled flag. Update and delete also bind the current user's id and treat a zero
 * row count as failure, and update uses the version column for optimistic locking. Each bulk
 * restore runs one query and then calls restore on the same ResultSet until it returns null,
 * because restore reads one row per call. Restore rebuilds the object from XML with the marshaller
 * for the stored class name, then sets id, version, handles, priority and the enabled flag from
 * the columns.
 */
package com.torrotix.anthill3.domain.trigger;

import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Persistence object for a trigger.
 */
public class TriggerDaoSql<T extends Trigger> extends DaoSql<T> {
    private static final Logger log = Logger.getLogger(TriggerDaoSql.class);

    /**
     * Keys passed to getStatement for the bulk queries; the SQL text is looked up by these names,
     * not held in this class.
     */
    private static final String RESTORE_ALL_FOR_WORKFLOW = "RESTORE_ALL_FOR_WORKFLOW";
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_ALL_EVENT_TRIGGERS = "RESTORE_ALL_EVENT_TRIGGERS";
    
    /**
     * Insert the trigger into the database.
     */
    public void insert(T target) throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;

        try {
            // Parameters are id, version, class name, XML data, workflow id, server group id,
            // script id, priority id and enabled flag, and their order must match the INSERT
            // statement.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, 4, target);

            Handle workflowHandle = target.workflowHandle;
            // The workflow handle is read without a null check, so insert needs a trigger that has
            // one; any exception here is wrapped as a PersistenceException below.
            stmt.setLong(5, workflowHandle.getId());

            Handle serverGroupHandle = target.serverGroupHandle;
            if (serverGroupHandle != null) {
                stmt.setLong(6, serverGroupHandle.getId());
            }
            else {
                stmt.setNull(6, Types.NUMERIC);
            }
            
            // Only EventTrigger instances carry an event script; every other trigger writes NULL
            // into the script column.
            if (EventTrigger.class.isAssignableFrom(target.getClass())) { 
                if (((EventTrigger) target).getEventScript() != null) {
                    Persistent script = ((EventTrigger) target).getEventScript();
                    stmt.setLong(7, script.getId());
                } else {
                    stmt.setNull(7, Types.NUMERIC);
                }
            } else {
                stmt.setNull(7, Types.NUMERIC);
            }
            
            stmt.setInt(8, target.getPriority().getId());
            // The flag is stored as 1 or 0, and restore reads it back through
            // DaoSqlHelper.readBoolean.
            stmt.setInt(9, target.isEnabled() ? 1 : 0);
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
     * Update the trigger in the database.
     */
    public void update(T target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        // The row is written with the next version, e.g. a trigger loaded at version 3 is saved as
        // version 4, and the WHERE part is bound to the old version 3.
        long newVer = oldVer + 1;
        
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        }

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // col is incremented before each bind, so the SET values take parameters 1 to 8 and
            // the WHERE values (id, old version, user id) take 9 to 11.
            int col = 0;
            col++; stmt.setLong(col, newVer);
            col++; stmt.setString(col, target.getClass().getName());
            col++; DaoSqlHelper.setXml(stmt, col, target);
            col++; DaoSqlHelper.setLong(stmt, col, target.workflowHandle);
            col++; DaoSqlHelper.setLong(stmt, col, target.serverGroupHandle);
            // Same test as in insert: non-event triggers, and event triggers without a script,
            // store NULL for the script.
            if (target instanceof EventTrigger) {
                if (((EventTrigger) target).getEventScript() != null) {
                    col++; DaoSqlHelper.setLong(stmt, col, ((EventTrigger) target).getEventScript());
                } else {
                    col++; stmt.setNull(col, Types.NUMERIC);
                }
            } else {
                col++; stmt.setNull(col, Types.NUMERIC);
            }
            col++; stmt.setInt(col, target.getPriority().getId());
            col++; stmt.setInt(col, target.isEnabled() ? 1 : 0);
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);
            // user is a field inherited from DaoSql; its id is the last WHERE parameter, just as
            // in delete.
            col++; stmt.setLong(col, user.getId());

            updateCount = stmt.executeUpdate();

            // No row matched the bound id, old version and user id, which is reported as a
            // concurrent modification rather than a plain failure.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            else {
                // The in-memory version advances only after the row was written, so a failed
                // update leaves the object at its old version.
                target.setVer(newVer);
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error updating object in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Restore a trigger from a ResultSet.
     */
    public T restore(ResultSet rs) throws PersistenceException {
        Trigger result = null;

        try {
            // Each call moves the cursor by exactly one row and returns null once rows run out,
            // which is how the bulk restore loops stop.
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String className = rs.getString("CLASS");
                
                // Handles are built from the id columns only; the referenced workflow, server
                // group and script are not loaded here.
                Handle workflowHandle =
                    DaoSqlHelper.readHandle(rs, Workflow.class, "WORKFLOW_ID");
                Handle serverGroupHandle =
                        DaoSqlHelper.readHandle(rs, ServerGroup.class, "SERVER_GROUP_ID");
                Handle scriptHandle =
                        DaoSqlHelper.readHandle(rs, Script.class, "SCRIPT_ID");
		WorkflowPriorityEnum priority = WorkflowPriorityEnum.getEnum(rs.getInt("PRIORITY"));
                boolean enabled = DaoSqlHelper.readBoolean(rs, "IS_ENABLED");

                Reader dr = rs.getCharacterStream("DATA");
                // The stored class name picks the marshaller, so the concrete trigger subclass is
                // recreated from the XML in the DATA column.
                result = (Trigger) getMarshaller(className).loadFrom(dr);
                // Id and version come from their columns, not from the XML, so the column values
                // are the ones the object ends up with.
                result.setId(id);
                result.setVer(ver);
                // obtain the handle, but don't actually dereference the handle object
                result.workflowHandle = workflowHandle;
                result.serverGroupHandle = serverGroupHandle;
                result.enabled = enabled;
                
                // The script handle is set reflectively on a field named scriptHandle, found
                // through ClassMetaData of the restored class; this runs only when the SCRIPT_ID
                // column gives a handle.
                if (scriptHandle != null) { 
                    Class resultClass = result.getClass();
                    ClassMetaData cmd = ClassMetaData.get(resultClass); 
                    FieldMetaData fmd = cmd.getFieldMetaData("scriptHandle");
                    fmd.injectValue(result, scriptHandle);
                }
                
                result.priority = priority;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        // Unchecked cast; the marshaller's result is returned as the DAO's type parameter.
        return (T) result;
    }
   
    /**
     * Restore all EventTriggers
     */
    public EventTrigger[] restoreAllEventTriggers() throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_EVENT_TRIGGERS));
            rs = stmt.executeQuery();
            Persistent target = null;
            // Stops when restore returns null because the result set has no more rows.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Triggers", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Trigger", e);
        }
        finally {
            // The statement is closed before the result set, and a failure closing either one is
            // ignored so it cannot hide the method's result or exception.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception ignore) {
                    // ignore
                }
                
            }
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception ignore) {
                    // ignore
                }
            }
        }
        // Copying into an EventTrigger array needs every row the query returns to restore as an
        // EventTrigger.
        EventTrigger[] result = new EventTrigger[resultList.size()];
        resultList.toArray(result);
        return result;
    }
    
    
    
    
    
    
    /**
     * Restore all triggers for a Workflow.
     */
    public Trigger[] restoreAllForWorkflow(Handle handle)
    throws PersistenceException {

        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_FOR_WORKFLOW));

            // The workflow handle's id is the query's only parameter.
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Triggers", e);
            
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Trigger", e);
        }
        finally {
            // Uses the inherited close helper for both resources, unlike the other bulk methods,
            // which close them inline.
            close(rs, stmt);
        }

        Trigger[] result = new Trigger[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    
    /**
     * Wraps the project in a new Handle and delegates, so both overloads run the same query.
     */
    public Trigger[] restoreAllForProject(Project project) throws PersistenceException {
        Handle handle = new Handle(project);
        return restoreAllForProject(handle);
    }
    
    public Trigger[] restoreAllForProject(Handle handle) throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_PROJECT));
            // The project handle's id is the query's only parameter.
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            Persistent target = null;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring Triggers", e);
         
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Trigger", e);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception e) {
                    // ignore
                }
                
            }
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
        // An empty result gives an empty array, not null.
        return (Trigger[]) resultList.toArray(new Trigger[resultList.size()]);
    }


    /**
     * Delete the trigger from the database.
     */
    public void delete(T persistent) throws PersistenceException {
        long id = persistent.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            // Binds the current user's id along with the trigger id; a zero delete count raises a
            // plain PersistenceException, not a concurrent modification error.
            stmt.setLong(2, user.getId());
            
            deleteCount = stmt.executeUpdate();

            if (deleteCount == 0) { 
                throw new PersistenceException("Could not delete Trigger!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting Trigger in database", sqle);
        }
        finally {
            close(stmt);
        }
    }
}
