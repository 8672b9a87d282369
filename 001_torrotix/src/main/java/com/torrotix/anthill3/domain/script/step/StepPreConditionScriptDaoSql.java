/*
 * Reads and writes step precondition scripts as database rows, with the same flow for every write.
 * Each write casts the target, checks write permission on its script group, binds fields to SQL
 * that getStatement resolves by key, executes, and closes the statement in a finally block. update
 * uses the stored version as an optimistic lock. restore builds one object from the next row by
 * metadata injection and is reused by restoreForName. Two lookup methods turn every row of a
 * query, keyed by the script id, into an array of project names or library job names.
 */
package com.torrotix.anthill3.domain.script.step;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StepPreConditionScriptDaoSql extends DaoSql {
    /**
     * Used only by update, to log the old and new version numbers at debug level.
     */
    private static final Logger log = Logger.getLogger(StepPreConditionScriptDaoSql.class.getName());

    /**
     * Constants for SQLs
     */
    protected final static String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    /**
     * These are keys that getStatement resolves to SQL text; the three lookup methods each use
     * one. INSERT, UPDATE and DELETE are passed as literal keys instead.
     */
    protected final static String GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT =
        "GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT";
    protected final static String GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT =
        "GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT";

    public StepPreConditionScriptDaoSql() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // Insert writes the object's current id and version unchanged and does not increment the
        // version.
        final long id = target.getId();
        final long ver = target.getVer();

        PreparedStatement stmt = null;

        try {
            StepPreConditionScript myTarget = (StepPreConditionScript) target;

            // Write permission on the owning script group is checked before a statement is
            // prepared.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Binding order is id, version, name, description, language, body, script group id;
            // the INSERT text must use the same placeholder order.
            int parameterIndex = 1;
            stmt.setLong(parameterIndex++, id);
            stmt.setLong(parameterIndex++, ver);
            stmt.setString(parameterIndex++, myTarget.getName());
            stmt.setString(parameterIndex++, myTarget.getDescription());
            stmt.setString(parameterIndex++, myTarget.getLanguage());
            stmt.setString(parameterIndex++, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, parameterIndex++, myTarget.scriptGroupHandle);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Every failure, including a ClassCastException for a target of another type, becomes
            // a PersistenceException.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        final long id = target.getId();
        // oldVer is the version the caller last read; it is bound as the final parameter so only
        // an unchanged row matches.
        final long oldVer = target.getVer();

        log.debug("id: " + id + ", oldVer: " + oldVer);

        // increment the version
        final long newVer = oldVer + 1;

        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            StepPreConditionScript myTarget = (StepPreConditionScript) target;

            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // New values are bound first, then the key: newVer, name, description, language, body,
            // group id, id, oldVer. An object read at version 7 binds 8 as the new version and 7
            // as the expected one.
            int parameterIndex = 1;
            stmt.setLong(parameterIndex++, newVer);
            stmt.setString(parameterIndex++, myTarget.getName());
            stmt.setString(parameterIndex++, myTarget.getDescription());
            stmt.setString(parameterIndex++, myTarget.getLanguage());
            stmt.setString(parameterIndex++, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, parameterIndex++, myTarget.scriptGroupHandle);

            stmt.setLong(parameterIndex++, id);
            stmt.setLong(parameterIndex++, oldVer);

            updateCount = stmt.executeUpdate();

            // No row updated means the row's version is no longer oldVer or the row is gone, so
            // the change is refused instead of overwriting another writer's data.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The object's version is moved forward only after the row changed, so after a failure
            // it still holds oldVer.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        // Stays null when the result set has no further row; only the next row is read, never
        // more.
        StepPreConditionScript result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");

                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String script = rs.getString("SCRIPT");
                // CAN_DELETE is stored as an integer; any nonzero value maps to true.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0 ? true : false;

                // Id and version go through setters; the remaining fields are injected through
                // class metadata.
                result = new StepPreConditionScript(false);

                result.setId(id);
                result.setVer(ver);

                ClassMetaData cmd = ClassMetaData.get(StepPreConditionScript.class);
                FieldMetaData fmd = null;

                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);

                cmd.injectFieldValue(result, "language", rs.getString("LANGUAGE"));

                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);

                fmd = cmd.getFieldMetaData("canDelete");
                fmd.injectValue(result, canDelete);

                // SCRIPT_GROUP_ID becomes a Handle to ScriptGroup, injected as scriptGroupHandle,
                // which the write methods later use for their permission check.
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);

            }

            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    /**
     * Restore method based on name.
     * 
     * @param name
     *            the name of the step precondition script
     * @return the step precondition script
     * @throws PersistenceException
     *             thrown from externals
     */
    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without touching the database.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));

                stmt.setString(1, name);
                // The user field's id is bound as the second parameter of the RESTORE_FOR_NAME
                // statement.
                stmt.setLong(2, user.getId());

                rs = stmt.executeQuery();
                // restore reads only the first matching row; any further matches are ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                // The result set and statement are closed only after restore has read from them.
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target) throws PersistenceException {
        final long id = target.getId();

        PreparedStatement stmt = null;

        int deleteCount = 0;

        try {
            StepPreConditionScript myTarget = (StepPreConditionScript) target;

            // Deleting needs the same write permission on the script group.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");

            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            stmt.setLong(1, id);

            deleteCount = stmt.executeUpdate();

            // A delete that removes no row is reported as a failure.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete script!");
            }
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error deleting script in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Gets an array of active project names that use this step precondition script
     * 
     * @param id
     *            Long
     * @return String[]
     * @throws PersistenceException
     */
    public String[] getActiveProjectNamesForStepPreConditionScript(Long id) throws PersistenceException {
        // Names are collected in query order, one per row, duplicates kept.
        final List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            stmt =
                getConnection().prepareStatement(
                    getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT));

            // id.longValue() on a null id throws NullPointerException, which the catch below wraps
            // in a PersistenceException.
            stmt.setLong(1, id.longValue());

            rs = stmt.executeQuery();

            while (rs.next()) {
                final String name = rs.getString("PROJECT_NAME");
                resultList.add(name);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // An empty query yields a zero-length array, never null; toArray fills the pre-sized array
        // in place.
        final String[] result = new String[resultList.size()];
        resultList.toArray((Object[]) result);
        return result;
    }

    /**
     * Gets an array of library job names that use this step precondition script
     * 
     * @param id
     *            Long
     * @return String[]
     * @throws PersistenceException
     */
    public String[] getLibraryJobNamesForStepPreConditionScript(Long id) throws PersistenceException {
        final List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt =
                getConnection().prepareStatement(
                    getStatement(GET_LIBRARY_JOB_NAMES_FOR_STEP_PRE_CONDITION_SCRIPT));

            // Auto-unboxing here has the same null-id behaviour as longValue() in the project
            // lookup: a NullPointerException wrapped as a PersistenceException.
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            // Library jobs are read from the JOB_NAME column, not PROJECT_NAME as in the project
            // lookup.
            while (rs.next()) {
                final String jobName = rs.getString("JOB_NAME");
                resultList.add(jobName);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }

        // The array has one entry per row, in query order, and is empty rather than null when
        // nothing matched.
        final String[] result = new String[resultList.size()];
        resultList.toArray((Object[]) result);

        return result;
    }
}
