/*
 * Stores and loads work-directory script records with SQL statements looked up by key through
 * getStatement, mapping each WorkDirScript to columns and back. insert, update and delete first
 * check write permission on the script's group when it has one, then bind parameters in a fixed
 * order that the keyed statement must match. update uses optimistic locking: it matches the row on
 * id and old version, and bumps the in-memory version only after a row changed. restore turns the
 * first row of a result set into a WorkDirScript for restoreForName or other callers, while the
 * remaining queries list project or library job names, or test whether anything references a
 * script.
 */
package com.torrotix.anthill3.domain.workdir;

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

import org.apache.log4j.Logger;

public class WorkDirScriptDaoSql extends DaoSql {

    private static final Logger log = Logger.getLogger(WorkDirScriptDaoSql.class.getName());

    /**
     * These constants are statement keys handed to getStatement, not SQL text.
     */
    final static String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    final static String GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT = 
        "GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT";
    final static String IS_USED_WORK_DIR_SCRIPT = 
        "IS_USED_WORK_DIR_SCRIPT";
    final static String GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT = 
        "GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT";

    public void insert(Persistent target)
            throws PersistenceException {

        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        try {
            WorkDirScript myTarget = (WorkDirScript) target;
            // A script with no group handle skips the permission check and is written without one.
            if (myTarget.scriptGroupHandle != null) {
                Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            }

            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // Binding order must match the INSERT statement's placeholders: id, version, name,
            // description, path, then the group id.
            int col = 0;
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());
            stmt.setString(++col, myTarget.getPathScript());
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, myTarget.scriptGroupHandle);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    public void update(Persistent target)
            throws PersistenceException {
        final long id = target.getId();
        final long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);

        // Example: a script loaded at version 3 is written as version 4 only where the stored row
        // still holds version 3; if another writer already moved it to 4, no row matches.
        final long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            WorkDirScript myTarget = (WorkDirScript) target;
            if (myTarget.scriptGroupHandle != null) {
                Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            }

            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // New version comes first, then the fields, and id and old version last, matching the
            // UPDATE statement's WHERE placeholders.
            int col = 0;
            stmt.setLong(++col, newVer);
            stmt.setString(++col, myTarget.getName());
            stmt.setString(++col, myTarget.getDescription());
            stmt.setString(++col, myTarget.getPathScript());
            DaoSql.DaoSqlHelper.setLong(stmt, ++col, myTarget.scriptGroupHandle);
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);

            updateCount = stmt.executeUpdate();
            // Zero rows means either the id is gone or its version no longer equals oldVer; both
            // are reported as a concurrent modification.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // Set only after a row changed, so a failed update leaves the object at its old
            // version and a retry uses the same oldVer.
            target.setVer(newVer);
        }
        catch (SQLException sqle) {
            throw new PersistenceException("Error updating object in database", sqle);
        }
        finally {
            close(stmt);
        }
    }

    public void delete(Persistent target)
            throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            WorkDirScript myTarget = (WorkDirScript) target;
            if (myTarget.scriptGroupHandle != null) {
                Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            }

            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            // Delete matches on id alone, with no version check.
            stmt.setLong(1, id); // setting the id
            deleteCount = stmt.executeUpdate();
            // Zero rows, for example when the id was already deleted, counts as a failure rather
            // than a silent success.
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

    public Persistent restore(ResultSet rs)
            throws PersistenceException {
        WorkDirScript result = null;
        try {
            // Only the first row is read, and this call advances the cursor itself, so callers
            // pass a fresh result set; an empty one yields null.
            if (rs.next()) {
                Long id = new Long(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String path = rs.getString("PATH");
                int canDelete = rs.getInt("CAN_DELETE");

                // Id and version go through setters, while the remaining fields are injected
                // through ClassMetaData by field name.
                result = new WorkDirScript(false);
                result.setId(id);
                result.setVer(ver);

                ClassMetaData cmd = ClassMetaData.get(WorkDirScript.class);
                FieldMetaData fmd = null;

                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);

                // The PATH column is injected into the field named workDirPath.
                fmd = cmd.getFieldMetaData("workDirPath");
                fmd.injectValue(result, path);

                fmd = cmd.getFieldMetaData("canDelete");
                // Any nonzero CAN_DELETE value gives true, so 1 gives true and 0 gives false.
                fmd.injectValue(result, canDelete != 0);

                // The group handle is built from the SCRIPT_GROUP_ID column for the ScriptGroup
                // class.
                Handle scriptGroupHandle = DaoSql.DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        return result;
    }

    public Persistent restoreForName(String name)
            throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null name returns null without running a query.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                // The second parameter is the id of the inherited user field, so the match also
                // depends on the current user.
                stmt.setLong(2, user.getId());
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                // Closing happens only after restore has already copied the row into the result.
                close(rs, stmt);
            }
        }
        return result;
    }

    public String[] getProjectNamesForWorkDirScript(Long scriptId)
            throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_PROJECT_NAMES_FOR_WORK_DIR_SCRIPT));
            // The same script id is bound to both placeholders, because the statement uses it
            // twice.
            stmt.setLong(1, scriptId);
            stmt.setLong(2, scriptId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("PROJECT_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        // An empty array, never null, is returned when no project matches.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public String[] getActiveLibraryJobNamesForAgentFilterScript(Long id)
            throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_LIBRARY_JOB_NAMES_FOR_WORK_DIR_SCRIPT));
            // Despite the method's name, it runs the work-directory script statement with a single
            // id parameter.
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                resultList.add(rs.getString("LIBRARY_JOB_NAME"));
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        // Rows are returned in the order the query yields them; no rows give an empty array.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        return result;
    }

    public boolean isUsedWorkDirScript(Long scriptId)
            throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            stmt = getConnection().prepareStatement(getStatement(IS_USED_WORK_DIR_SCRIPT));
            // The script id fills all four placeholders of the usage statement.
            stmt.setLong(1, scriptId);
            stmt.setLong(2, scriptId);
            stmt.setLong(3, scriptId);
            stmt.setLong(4, scriptId);
            rs = stmt.executeQuery();
            // True when the query returns at least one row; the row's contents are never read.
            result = rs.next();
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        finally {
            close(rs, stmt);
        }
        return result;
    }
}
