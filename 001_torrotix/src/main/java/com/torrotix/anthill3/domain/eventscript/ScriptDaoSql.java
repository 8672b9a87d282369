/*
 * Stores, updates, deletes and loads Script records in SQL, using statements that the DaoSql base
 * looks up by key. Insert, update and delete each check "write" permission on the script's group
 * handle before preparing a statement, then bind parameters in the order the named statement
 * expects. Update uses optimistic locking: it matches on id plus the old version and writes an
 * incremented version. restore maps at most one row into a new Script, and restoreForName and the
 * project-name query close their result set and statement in finally blocks.
 */
package com.torrotix.anthill3.domain.eventscript;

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

public class ScriptDaoSql extends DaoSql {
    private static final Logger log = Logger.getLogger(ScriptDaoSql.class.getName());
    /**
     * Key passed to getStatement to fetch the by-name lookup query.
     */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    static final String GET_ACTIVE_PROJECT_NAMES_FOR_EVENT_SCRIPT =
        "GET_ACTIVE_PROJECT_NAMES_FOR_EVENT_SCRIPT";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void insert(Persistent target) throws PersistenceException {
        // Insert stores the target's current version unchanged, unlike update, which increments
        // it.
        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;

        try {
            Script myTarget = (Script) target;
            // The check runs before any statement is prepared, so a refused write reaches no
            // table; anything it throws is wrapped by the catch below.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, myTarget.getName());
            stmt.setString(4, myTarget.getDescription());
            stmt.setString(5, myTarget.getLanguage());
            stmt.setString(6, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 7, myTarget.scriptGroupHandle);
            stmt.executeUpdate();
        }

        catch (Exception e) {
            // Catching Exception also wraps a ClassCastException from a non-Script target into
            // PersistenceException.
            throw new PersistenceException("Error storing object in database", e);
        }

        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    public void update(Persistent target) throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // For a loaded version of 3, the row is matched on version 3 and rewritten with 4.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            Script myTarget = (Script) target;
            // The check uses the group handle held in memory, so it applies to the group being
            // written, not the group currently stored.
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            stmt.setLong(1, newVer);
            stmt.setString(2, myTarget.getName());
            stmt.setString(3, myTarget.getDescription());
            stmt.setString(4, myTarget.getLanguage());
            stmt.setString(5, myTarget.getBody());
            DaoSqlHelper.setLong(stmt, 6, myTarget.scriptGroupHandle);
            // Parameters 7 and 8 form the WHERE match on id and old version, after the six SET
            // values.
            stmt.setLong(7, id);
            stmt.setLong(8, oldVer);
            updateCount = stmt.executeUpdate();

            // Zero rows means the id is gone or another writer already moved the version past
            // oldVer.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The version is advanced only after a matching update, so a failed call leaves the
            // object at its old version.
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
    public Persistent restore(ResultSet rs) throws PersistenceException {
        Script result = null;

        try {
            // Only the first row is read; an empty result set leaves result null.
            if (rs.next()) {
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String desc = rs.getString("DESCRIPTION");
                String lang = rs.getString("LANGUAGE");
                String script = rs.getString("SCRIPT");

                result = new Script(false);
                result.setId(id);
                result.setVer(ver);

                // Field values are written by field name through class metadata rather than
                // through setters.
                ClassMetaData cmd = ClassMetaData.get(Script.class);
                FieldMetaData fmd = null;
                fmd = cmd.getFieldMetaData("name");
                fmd.injectValue(result, name);
                fmd = cmd.getFieldMetaData("description");
                fmd.injectValue(result, desc);
                fmd = cmd.getFieldMetaData("language");
                fmd.injectValue(result, lang);
                fmd = cmd.getFieldMetaData("script");
                fmd.injectValue(result, script);
                // The group handle is built from the SCRIPT_GROUP_ID column for the ScriptGroup
                // type.
                Handle scriptGroupHandle = DaoSqlHelper.readHandle(rs, ScriptGroup.class, "SCRIPT_GROUP_ID");
                cmd.injectFieldValue(result, "scriptGroupHandle", scriptGroupHandle);
            }

            return result;
        }

        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    public Persistent restoreForName(String name) throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without touching the database.
        if (name == null) {
            return result;
        }

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
            stmt.setString(1, name);
            // The second parameter is the id of this DAO's user.
            stmt.setLong(2, this.user.getId());
            rs = stmt.executeQuery();
            // Delegates row mapping to restore, so a missing match yields null.
            result = restore(rs);
        }

        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        finally {
            // Closes the result set and statement whether the query succeeded or threw.
            close(rs, stmt);
        }

        return result;
    }

    /**
     * Deletes the script row by id after the same group write-permission check used by insert and
     * update; there is no version check here.
     */
    public void delete(Persistent target) throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            Script myTarget = (Script) target;
            Authority.getInstance().assertPermission(myTarget.scriptGroupHandle, "write");
            stmt = getConnection().prepareStatement(getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();

            // A delete that matched no row is reported as an error rather than ignored.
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
     * Collects PROJECT_NAME from each row in query order; no matching rows give an empty array,
     * never null.
     */
    public String[] getActiveProjectNamesForEventScript(Long id) throws PersistenceException {
        ArrayList resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(GET_ACTIVE_PROJECT_NAMES_FOR_EVENT_SCRIPT));
            stmt.setLong(1, id);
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

        // The list is copied into an array sized to match, so toArray fills that array in place.
        String[] result = new String[resultList.size()];
        resultList.toArray(result);

        return result;
    }
}
