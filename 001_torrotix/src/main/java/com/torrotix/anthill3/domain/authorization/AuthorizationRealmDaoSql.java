/*
 * Loads and saves authorization realms through SQL statements that are looked up by key with
 * getStatement and run on getConnection. Every read funnels into restore(ResultSet), which
 * rebuilds one realm per row: the marshaller picked by the CLASS column parses the DATA column,
 * and then id, version, name, description and the deletable flag are set from their own columns.
 * Writes store the concrete class name plus the realm's XML form, and update uses a version number
 * for optimistic locking. Each method prepares its own statement and closes it, with any result
 * set, in a finally block.
 */
package com.torrotix.anthill3.domain.authorization;

import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class AuthorizationRealmDaoSql extends DaoSql<AuthorizationRealm> {
    /**
     * These constants are keys handed to getStatement, not SQL text, so the statements they name
     * are defined wherever getStatement resolves them.
     */
    protected static final String RESTORE_ACTIVE_OR_INACTIVE = "RESTORE_ACTIVE_OR_INACTIVE";
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";
    protected static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    protected static final String ACTIVATE = "ACTIVATE";
    protected static final String DEACTIVATE = "DEACTIVATE";

    @Override
    public Persistent[] restoreAll()
            throws PersistenceException {
        // This key is a literal rather than a constant, so the statement it names is looked up by
        // the string "RESTORE_ALL".
        return this.restoreManyInstances("RESTORE_ALL");
    }

    public Persistent[] restoreAllActive()
            throws PersistenceException {
        return this.restoreManyInstances(RESTORE_ALL_ACTIVE);
    }

    public Persistent[] restoreAllInactive()
            throws PersistenceException {
        return this.restoreManyInstances(RESTORE_ALL_INACTIVE);
    }

    /**
     * Runs the named statement with no parameters and collects realms until restore(rs) returns
     * null. No rows gives a zero-length array, not null. Any failure prints its stack trace and is
     * rethrown wrapped in a PersistenceException.
     */
    protected Persistent[] restoreManyInstances(String queryName)
            throws PersistenceException {
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(queryName));
            rs = stmt.executeQuery();

            Persistent target;

            // Each call to restore(rs) advances the cursor exactly one row, so this loop reads
            // every row once and stops after the last.
            while ((target = this.restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring Authorization Realms from database", e);
        }
        finally {
            this.close(rs, stmt);
        }

        // The array is sized to the list, so toArray fills it in place in query order.
        Persistent[] result = new Persistent[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * A null id returns null without touching the database, and a query that matches no row also
     * returns null.
     */
    @Override
    public AuthorizationRealm restore(Long id)
            throws PersistenceException {
        AuthorizationRealm result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {
            try {
                stmt = this.getConnection().prepareStatement(this.getStatement("RESTORE"));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();

                // Only the first row is read, so any further matching rows are ignored.
                result = this.restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authorization Realm with id = '" + id + "' from database", e);
            }
            finally {
                this.close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Works exactly like restore(Long) but runs the RESTORE_ACTIVE_OR_INACTIVE statement, with the
     * same null handling for a null id or no match.
     */
    public AuthorizationRealm restoreActiveOrInactive(Long id)
            throws PersistenceException {
        AuthorizationRealm result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {
            try {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_ACTIVE_OR_INACTIVE));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();

                result = this.restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authorization Realm with id = '" + id + "' from database", e);
            }
            finally {
                this.close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Advances the cursor one row and returns null when there is none. The caller owns the result
     * set and must close it.
     */
    @Override
    public AuthorizationRealm restore(ResultSet rs)
            throws PersistenceException {
        AuthorizationRealm result = null;

        try {
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                // Any non-zero value counts as deletable, so 1 or -1 give true and only 0 gives
                // false.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String className = rs.getString("CLASS");

                Reader dr = rs.getCharacterStream("DATA");
                // CLASS holds the name insert stored from realm.getClass().getName(), so the
                // marshaller for that class rebuilds the right subclass from the DATA character
                // stream.
                result = (AuthorizationRealm)this.getMarshaller(className).loadFrom(dr);

                result.setId(id);

                // inject version, name, etc
                ClassMetaData md = ClassMetaData.get(AuthorizationRealm.class);
                FieldMetaData fmd = null;

                // The injections run after loadFrom, so these column values override whatever the
                // XML held for the same fields.
                fmd = md.getFieldMetaData("version");
                fmd.injectValue(result, version);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("deletable");
                fmd.injectValue(result, canDelete);
            }

            return result;
        }
        catch (Exception e) {
            // Any failure, including a missing column, a marshalling error or a failed injection,
            // is wrapped with a generic message.
            throw new PersistenceException("Error restoring Authorization Realm from database", e);
        }
    }

    @Override
    public void insert(AuthorizationRealm realm)
            throws PersistenceException {
        // The id and version are written exactly as the realm holds them, and insert does not
        // change either.
        long id = realm.getId();
        long ver = realm.getVer();
        String name = realm.getName();
        String description = realm.getDescription();

        PreparedStatement pstmt = null;

        try {
            String sql = getStatement("INSERT");
            pstmt = this.getConnection().prepareStatement(sql);

            // col is pre-incremented, so binding starts at parameter 1 and runs to 6; the order
            // must match the placeholders of the INSERT statement.
            int col = 0;

            pstmt.setLong(++col, id);
            pstmt.setLong(++col, ver);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            pstmt.setString(++col, realm.getClass().getName());
            DaoSqlHelper.setXml(pstmt, ++col, realm);

            pstmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Authorization Realm in database", e);
        }
        finally {
            this.close(pstmt);
        }
    }

    @Override
    public void update(AuthorizationRealm realm)
            throws PersistenceException {
        // pull data from domain object
        long id = realm.getId();
        String name = realm.getName();
        String description = realm.getDescription();
        long oldVer = realm.getVer();
        // Optimistic locking: for a realm at version 4, newVer is 5. The SET part binds 5, name,
        // description and XML, and the WHERE part binds the id and 4, so the row changes only if
        // its stored version is still 4.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;
        
        try {
            pstmt = this.getConnection().prepareStatement(this.getStatement("UPDATE"));

            int col = 0;

            pstmt.setLong(++col, newVer);
            pstmt.setString(++col, name);
            pstmt.setString(++col, description);
            DaoSqlHelper.setXml(pstmt, ++col, realm);
            pstmt.setLong(++col, id);
            pstmt.setLong(++col, oldVer);

            updateCount = pstmt.executeUpdate();

            // Zero rows updated means the id no longer exists or another writer already raised the
            // version.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after a successful update, so a failed update
            // leaves the realm at its old version.
            realm.setVer(newVer);
        }
        catch (ConcurrentModificationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Authorization Realm in database.  Please check your permissions.", e);
        }
        finally {
            this.close(pstmt);
        }
    }

    @Override
    public void delete(AuthorizationRealm target)
            throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deleteCount = 0;

        try {
            stmt = this.getConnection().prepareStatement(this.getStatement("DELETE"));
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();

            // This exception is thrown inside the try, so the catch below wraps it again and the
            // caller sees the outer message with this one as its cause.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete Authorization Realm with id = '" + id + "'.  Please check your permissions.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error deleting Authorization Realm with id = '" + id + "' in database", e);
        }
        finally {
            this.close(stmt);
        }
    }

    /**
     * Runs the ACTIVATE statement for the realm's id, and treats zero affected rows as a failure
     * that is wrapped by the catch below.
     */
    public void activate(AuthorizationRealm target)
            throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int activateCount = 0;

        try {
            stmt = this.getConnection().prepareStatement(this.getStatement(ACTIVATE));
            stmt.setLong(1, id);
            activateCount = stmt.executeUpdate();

            if (activateCount == 0) {
                throw new PersistenceException("Could not activate Authorization Realm with id = '" + id + "'.  Please check your permissions.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error activating Authorization Realm with id = '" + id + "' in database", e);
        }
        finally {
            this.close(stmt);
        }
    }

    /**
     * @exception PersistenceException
     *                Error while deactivating.
     */
    public void deactivate(AuthorizationRealm realm)
            throws PersistenceException {
        // Only deletable realms may be deactivated; otherwise the method throws before touching
        // the database. The update count is not checked, so a run that affects no row returns
        // normally.
        if (realm.isDeletable()) {
            PreparedStatement stmt = null;

            try {
                stmt = this.getConnection().prepareStatement(this.getStatement(DEACTIVATE));
                stmt.setLong(1, realm.getId());
                stmt.executeUpdate();
            }
            catch (Exception e) {
                throw new PersistenceException("Error deactivating Authorization Realm '" + realm.getId() + "' in database.", e);
            }
            finally {
                this.close(stmt);
            }
        } else {
            throw new PersistenceException("Authorization Realm '" + realm.getId() + "' could not be deactivated.");
        }
    }

    /**
     * A null name returns null without a query. Otherwise only the first matching row is restored,
     * and null is returned when no row matches.
     */
    public Persistent restoreForName(String name)
            throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (name != null) {
            try {
                stmt = this.getConnection().prepareStatement(this.getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                result = this.restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authorization Realm from database", e);
            }
            finally {
                this.close(rs, stmt);
            }
        }
        return result;
    }
}
