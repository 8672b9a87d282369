/*
 * Stores IssueTracker objects, each made of an id, a version and a name, in a SQL table and reads
 * them back. insert writes all three values. update rewrites the name under an optimistic version
 * check and bumps the version in memory only on success. restore turns one result-set row into an
 * IssueTracker, and restoreForName uses it to look up a tracker by its name.
 */
package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A Data Access Object to store issue tracker information.
 */
public class IssueTrackerDaoSql extends DaoSql {

    /**
     * Key passed to getStatement for the lookup by name.
     */
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    // Public Instance Methods ------------------------------------------------

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target) throws PersistenceException {
        // The cast is outside the try, so a wrong type raises ClassCastException unwrapped.
        IssueTracker tracker = (IssueTracker)target;

        long id = target.getId();
        long ver = target.getVer();
        PreparedStatement stmt = null;
        int col = 0;

        try {
            // Binds id, ver and name in that order, which must match the INSERT statement.
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);

            col++; stmt.setString(col, tracker.getName());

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
     * @see com.torrotix.anthill3.domain.persistent.Dao#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target) throws PersistenceException {
        IssueTracker tracker = (IssueTracker)target;

        long id = target.getId();
        long oldVer = target.getVer();
        // The new version is bound first and the old one last. For example, stored ver 2 becomes 3
        // only if the row still has ver 2.
        long newVer = oldVer + 1;
        PreparedStatement stmt = null;
        int updateCount = 0;

        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("UPDATE"));
            col++; stmt.setLong(col, newVer);

            col++; stmt.setString(col, tracker.getName());

            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, oldVer);

            updateCount = stmt.executeUpdate();

            // No matching row means the row was deleted or its version changed. The exception is
            // wrapped by the catch below.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version changes only after a successful update.
            target.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating IssueTracker object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Dao#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs) throws PersistenceException {
        // Reads one row per call and returns null when the rows run out. The stored version is
        // restored onto the object.
        Persistent result = null;

        try {
            if (rs.next()) {
                // id
                int col = 0;
                // The restore query must select id, ver and name in this order.
                col++; Long id = Long.valueOf(rs.getLong(col));

                // ver
                col++; long ver = rs.getLong(col);

                // name
                col++; String name = rs.getString(col);

                // Build the object
                result = new IssueTracker(false);
                result.setId(id);
                result.setVer(ver);

                ClassMetaData md = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    public IssueTracker restoreForName(String name) throws PersistenceException {
        IssueTracker result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null name returns null without touching the database.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);

                rs = stmt.executeQuery();
                // Only the first matching row is read. The result is null if no tracker has this
                // name.
                result = (IssueTracker) restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
}
