/*
 * Stores and loads Version records through named SQL statements fetched with getStatement, binding
 * parameters by position. insert and update bind the same columns in the same order: the version
 * string, the description, the released flag as 1 or 0, the project id or a numeric NULL, and seq.
 * update also uses optimistic locking: the row changes only if its stored version still equals the
 * object's. A zero update count raises ConcurrentModificationException, which reaches the caller
 * wrapped in PersistenceException. Each restore method runs a query and passes its ResultSet to
 * restore(ResultSet), which reads at most one row per call.
 */
package com.torrotix.anthill3.domain.version;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VersionDaoSql
        extends DaoSql {

    /*
     * Class Data
     */

    private static final Logger log = Logger.getLogger(VersionDaoSql.class.getName());

    // Query names
    private static final String RESTORE_ALL_FOR_PROJECT = "RESTORE_ALL_FOR_PROJECT";
    private static final String RESTORE_LATEST_UNRELEASED_FOR_PROJECT = "RESTORE_LATEST_UNRELEASED_FOR_PROJECT";

    /*
     * Implemented Methods
     */
    public void insert(Persistent target)
            throws PersistenceException {

        // Insert writes the object's current ver as it is, while update bumps it.
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        try {
            // col is pre-incremented before each bind, so the first parameter is 1 and the order
            // of set calls must match the placeholders of the INSERT statement.
            int col = 0;
            Version myTarget = (Version)target;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));

            // ID and VERS columns
            stmt.setLong(++col, id);
            stmt.setLong(++col, ver);

            stmt.setString(++col, myTarget.getVersionStr());
            stmt.setString(++col, myTarget.getDescription());
            // Released is stored as an integer; restore reads only the value 1 as true.
            if (myTarget.isReleased()) {
                stmt.setInt(++col, 1);
            }
            else {
                stmt.setInt(++col, 0);
            }
            // A missing project becomes SQL NULL, which restore turns back into a null project
            // handle through wasNull.
            if (myTarget.getProject() != null) {
                stmt.setLong(++col, myTarget.getProject().getId());
            }
            else {
                stmt.setNull(++col, Types.NUMERIC);
            }
            stmt.setInt(++col, myTarget.getSeq());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Any failure is wrapped here, including a ClassCastException when target is not a
            // Version.
            throw new PersistenceException("Error storing version in database", e);
        }
        finally {
            close(stmt);
        }
    }

    public void update(Persistent target)
            throws PersistenceException {
        long id = target.getId();
        long oldVer = target.getVer();
        log.debug("id: " + id + ", oldVer: " + oldVer);
        // The new version is one more than the loaded one, for example 4 becomes 5; the object
        // keeps 4 until the row is actually updated.
        long newVer = oldVer + 1;
        log.debug("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);

        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            int col = 0;
            Version myTarget = (Version)target;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));

            // VERS column
            stmt.setLong(++col, newVer);

            stmt.setString(++col, myTarget.getVersionStr());
            stmt.setString(++col, myTarget.getDescription());

            if (myTarget.isReleased()) {
                stmt.setInt(++col, 1);
            }
            else {
                stmt.setInt(++col, 0);
            }
            if (myTarget.getProject() != null) {
                stmt.setLong(++col, myTarget.getProject().getId());
            }
            else {
                stmt.setNull(++col, Types.NUMERIC);
            }
            stmt.setInt(++col, myTarget.getSeq());

            // Used in the where clause
            stmt.setLong(++col, id);
            stmt.setLong(++col, oldVer);
            stmt.setLong(++col, user.getId());
            updateCount = stmt.executeUpdate();

            // Result count was 0.
            // Object has been either deleted or modified in DB.
            if (updateCount == 0) {
                // Thrown inside the try, so the catch below wraps it and callers see it as the
                // cause of a PersistenceException.
                throw new ConcurrentModificationException();
            }

            // Update was successful, update version on object.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Version in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public Persistent[] restoreAllForProject(Handle handle) throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_FOR_PROJECT));
            stmt.setLong(1, handle.getId());
            rs = stmt.executeQuery();
            Persistent target = null;
            // The loop ends when restore(ResultSet) returns null at the end of the rows; no
            // matches give an empty array, not null.
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (SQLException e) {
            // SQL errors and all other errors are wrapped with different messages.
            throw new PersistenceException("Error restoring Versions", e);
        }
        catch (Exception e) {
            throw new PersistenceException("Unknown error restoring Versions", e);
        }
        finally {
            close(rs, stmt);
        }

        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public Persistent restoreLatestUnreleasedForProject(Handle handle) throws PersistenceException {
        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null handle returns null without touching the database.
        if (handle != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_LATEST_UNRELEASED_FOR_PROJECT));
                stmt.setLong(1, handle.getId());
                rs = stmt.executeQuery();
                // Only the first row the query returns is read; any further rows are ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Version from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }
    

    public Persistent restore(Long id)
            throws PersistenceException {

        Persistent result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A null id returns null without a query.
        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id.longValue());
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Version from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        return result;
    }

    /**
     * Advances the cursor by one row and returns null once no row is left; it does not close the
     * ResultSet, so the caller must close it.
     */
    public Persistent restore(ResultSet rs)
            throws PersistenceException {

        Version result = null;
        try {
            if (rs.next()) {
                Long id = Long.valueOf(rs.getLong("ID"));
                long ver = rs.getLong("VERSION");

                String version = rs.getString("VERSION_STR");
                String description = rs.getString("DESCRIPTION");
                
                // Any stored value other than 1, NULL included, reads as not released.
                boolean released = rs.getInt("RELEASED") == 1;
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing project from
                // a project with id 0.
                long projectId = rs.getLong("PROJECT_ID");
                Handle projectHandle = null;
                if (!rs.wasNull()) {
                    projectHandle = new Handle(Project.class, Long.valueOf(projectId));
                }
                
                int seq = rs.getInt("SEQ");


                // construct the result object
                result = new Version(projectHandle, version, false);
                // Id and ver come from the row, so a later update checks against the version that
                // was actually loaded.
                result.setId(id);
                result.setVer(ver);
                result.released = released;
                result.description = description;
                result.seq = seq;
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Version from database", e);
        }

        return result;
    }

    public void delete(Persistent target)
            throws PersistenceException {

        // Set up the object handles
        PreparedStatement stmt = null;

        try {
            // Delete the records
            stmt = getConnection().prepareStatement(getStatement("DELETE"));

            // delete the main POJO
            stmt.setLong(1, target.getId());
            // The second parameter is the current user's id, so the statement's filter may limit
            // which rows this user can delete.
            stmt.setLong(2, user.getId());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error removing Version object in database", e);
        }
        finally {
            // No result set was opened, so null is passed for it.
            close(null, stmt);
        }
    }

}
