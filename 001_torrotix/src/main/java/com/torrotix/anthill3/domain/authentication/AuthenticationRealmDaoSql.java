package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores AuthenticationRealm rows. Name, description, flags and the authorization realm id live in
 * their own columns. The rest of the subclass state is kept as XML in DATA and rebuilt with the
 * marshaller for the stored class name.
 */
public class AuthenticationRealmDaoSql extends DaoSql<AuthenticationRealm> {
    
// Constants ///////////////////////////////////////////////////////////////////

    /** Restore an object by its name */
    protected static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";

    /** Restore even inactive objects */
    protected static final String RESTORE_ANY = "RESTORE_ANY";
    
    /** Restore all objects, including inactive ones */
    protected static final String RESTORE_ALL_ACTIVE_OR_INACTIVE = "RESTORE_ALL_ACTIVE_OR_INACTIVE";

    /** Restore all active objects */
    protected static final String RESTORE_ALL_ACTIVE = "RESTORE_ALL_ACTIVE";

    /** Restore all inactive objects */
    protected static final String RESTORE_ALL_INACTIVE = "RESTORE_ALL_INACTIVE";

    /** Restore all secondary objects, including inactive ones */
    protected static final String RESTORE_ALL_SECONDARY_ACTIVE_OR_INACTIVE = "RESTORE_ALL_SECONDARY_ACTIVE_OR_INACTIVE";

    /** Restore all secondary active objects */
    protected static final String RESTORE_ALL_SECONDARY_ACTIVE = "RESTORE_ALL_SECONDARY_ACTIVE";

    /** Restore all secondary inactive objects */
    protected static final String RESTORE_ALL_SECONDARY_INACTIVE = "RESTORE_ALL_SECONDARY_INACTIVE";

    /** Activate the specified object */
    protected static final String ACTIVATE = "ACTIVATE";

    /** Deactivate the specified object */
    protected static final String DEACTIVATE = "DEACTIVATE";

    
// DaoSql Interface ////////////////////////////////////////////////////////////

    /** @see DaoSql#insert(Persistent) */
    public void insert(
            AuthenticationRealm realm)
            throws PersistenceException {
        long id = realm.getId();
        long ver = realm.getVer();
        String name = realm.getName();
        String description = realm.getDescription();

        PreparedStatement pstmt = null;

        try {
            String sql = getStatement("INSERT");
            pstmt = getConnection().prepareStatement(sql);

            int col = 0;
            // Binding order must match the "INSERT" statement: id, version, name, description,
            // class name, authorization realm id, secondary flag, id again, then the XML data.
            // Sort order is not bound here.
            col++; pstmt.setLong(col, id);
            col++; pstmt.setLong(col, ver);
            col++; pstmt.setString(col, name);
            col++; pstmt.setString(col, description);
            col++; pstmt.setString(col, realm.getClass().getName());
            // An authorization realm is required. Without one, the NullPointerException is wrapped
            // in a PersistenceException by the catch below.
            col++; pstmt.setLong(col, realm.getAuthorizationRealm().getId());
            // Flags are stored as 1 or 0. restore(ResultSet) reads any non-zero value as true.
            col++; pstmt.setInt(col, realm.isSecondary() ? 1 : 0);
            col++; pstmt.setLong(col, id);
            col++; DaoSqlHelper.setXml(pstmt, col, realm);

            pstmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing Authentication Realm in database", e);
        }
        finally {
            close(pstmt);
        }
    }


    /**
     * @param sqlName The SQL statement select all of the desired objects
     * @return the found AuthenticationRealms
     * @throws PersistenceException If there is a problem with the database
     */
    protected AuthenticationRealm[] restoreManyInstances(
            final String sqlName)
            throws PersistenceException {
        // The named statement takes no parameters. Each restore(rs) call consumes one row and
        // returns null once rows run out, which ends the loop. No rows gives an empty array, not
        // null.
        List resultList = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = getStatement(sqlName);
            stmt = getConnection().prepareStatement(sql);
            rs = stmt.executeQuery();

            Persistent target;
            while ((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PersistenceException("Error restoring all Authentication Realms from database", e);
        }
        finally {
            close(rs, stmt);
        }

        AuthenticationRealm[] result = new AuthenticationRealm[resultList.size()];
        resultList.toArray(result);
        return result;
    }


    /** @see DaoSql#restoreAll() */
    public Persistent[] restoreAll()
            throws PersistenceException {
        // Returns only active realms; inactive ones need restoreAllActiveOrInactive().
        return restoreAllActive();
    }


    /**
     * @return all active and inactive AuthenticationRealms (sorted by sort
     *         order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllActiveOrInactive() 
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_ACTIVE_OR_INACTIVE);
    }


    /**
     * @return all active AuthenticationRealms (sorted by sort order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllActive() 
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_ACTIVE);
    }


    /**
     * @return all inactive AuthenticationRealms (sorted by sort order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllInactive()
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_INACTIVE);
    }


    /**
     * @return all active secondary AuthenticationRealms (sorted by sort order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllSecondary() 
            throws PersistenceException {
        // Returns active secondary realms only.
        return restoreAllSecondaryActive();
    }


    /**
     * @return all active and inactive secondary AuthenticationRealms (sorted by
     *         sort order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllSecondaryActiveOrInactive()
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_SECONDARY_ACTIVE_OR_INACTIVE);
    }


    /**
     * @return all active and secondary AuthenticationRealms (sorted by sort
     *         order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllSecondaryActive() 
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_SECONDARY_ACTIVE);
    }


    /**
     * @return all inactive secondary AuthenticationRealms (sorted by sort order)
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm[] restoreAllSecondaryInactive() 
            throws PersistenceException {
        return restoreManyInstances(RESTORE_ALL_SECONDARY_INACTIVE);
    }


    /**
     * @param id The database ID of the object to restore
     * @return the specified AuthenticationRealm
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm restore(
            final Long id)
            throws PersistenceException {
        AuthenticationRealm result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null id returns null without touching the database.
        if (id != null) {
            try {
                // "RESTORE" excludes inactive realms, while restoreAny() uses RESTORE_ANY to reach
                // them as well.
                stmt = getConnection().prepareStatement(getStatement("RESTORE"));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authentication Realm from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    
    /**
     * @param id The database ID of the object to restore
     * @return the specified AuthenticationRealm even if it is inactive
     * @throws PersistenceException If there is a problem with the database
     */
    public AuthenticationRealm restoreAny(
            final Long id)
            throws PersistenceException {
        AuthenticationRealm result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (id != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ANY));
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authentication Realm from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
    
    
    /** @see DaoSql#restore(ResultSet) */
    public AuthenticationRealm restore(
            ResultSet rs)
            throws PersistenceException {
        AuthenticationRealm result = null;

        try {
            // Reads at most one row per call and returns null when none is left. Callers loop on
            // this to read several rows.
            if (rs.next()) {
                long id = rs.getLong("ID");
                long version = rs.getLong("VERSION");
                String name = rs.getString("NAME");
                String description = rs.getString("DESCRIPTION");
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                String className = rs.getString("CLASS");
                int sortOrder = rs.getInt("SORT_ORDER");
                boolean isSecondary = rs.getInt("SECONDARY") != 0;

                // getLong returns 0 for SQL NULL, so wasNull must be checked right after this read
                // to tell "no authorization realm" from id 0.
                long authRealmId = rs.getLong("AUTH_REALM_ID");
                Handle authRealmHandle = null;
                if (!rs.wasNull()) {
                    authRealmHandle = new Handle(AuthorizationRealm.class, Long.valueOf(authRealmId));
                }

                Reader dr = rs.getCharacterStream("DATA");
                // The concrete subclass comes from the CLASS column. Column values are then
                // written over the XML state.
                result = (AuthenticationRealm) getMarshaller(className).loadFrom(dr);
                result.setId(id);

                // Fields are set through metadata rather than setters. Setters would call setDirty
                // on a freshly loaded object, and deletable has no setter. The names given must
                // match the declared field names.
                ClassMetaData md = ClassMetaData.get(AuthenticationRealm.class);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("version");
                fmd.injectValue(result, version);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("deletable");
                fmd.injectValue(result, canDelete);

                fmd = md.getFieldMetaData("sortOrder");
                fmd.injectValue(result, sortOrder);

                // Only the handle is set. The authorization realm itself is loaded later by
                // getAuthorizationRealm().
                fmd = md.getFieldMetaData("authRealmHandle");
                fmd.injectValue(result, authRealmHandle);

                fmd = md.getFieldMetaData("secondary");
                fmd.injectValue(result, isSecondary);
            }

            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Authentication Realm from database", e);
        }
    }


    /** @see DaoSql#update(Persistent) */
    public void update(
            final AuthenticationRealm realm)
            throws PersistenceException {
        long id = realm.getId();
        String name = realm.getName();
        String description = realm.getDescription();
        long oldVer = realm.getVer();
        // Optimistic locking. The row is written with version+1 only where the stored version
        // still equals the old one. For example, version 4 becomes 5 only if the row still holds
        // 4.
        long newVer = oldVer + 1;

        PreparedStatement pstmt = null;
        int updateCount = 0;

        try {
            pstmt = getConnection().prepareStatement(getStatement("UPDATE"));

            int col = 0;
            // Binding order must match the "UPDATE" statement: new version, name, description,
            // sort order, authorization realm id, secondary flag, XML data, then id and old
            // version for the row match.
            col++; pstmt.setLong(col, newVer);
            col++; pstmt.setString(col, name);
            col++; pstmt.setString(col, description);
            col++; pstmt.setInt(col, realm.getSortOrder());
            col++; pstmt.setLong(col, realm.getAuthorizationRealm().getId());
            col++; pstmt.setInt(col, realm.isSecondary() ? 1 : 0);
            col++; DaoSqlHelper.setXml(pstmt, col, realm);
            col++; pstmt.setLong(col, id);
            col++; pstmt.setLong(col, oldVer);

            updateCount = pstmt.executeUpdate();

            // Zero rows means the row changed since it was read, or no longer matches. The
            // ConcurrentModificationException is caught below and rethrown wrapped in a
            // PersistenceException.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }

            // The in-memory version advances only after the row was actually written.
            realm.setVer(newVer);
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating Authentication Realm in database.  Please check your permissions.", e);
        }
        finally {
            close(pstmt);
        }
    }


    /** @see DaoSql#delete(Persistent) */
    public void delete(
            final AuthenticationRealm target)
            throws PersistenceException {
        // Delete is a soft delete. The row stays and can be brought back with activate() or read
        // with restoreAny().
        deactivate(target);
    }


    /**
     * Activates this AuthenticationRealm in the data store.
     * 
     * @param target The AuthenticationRealm to activate
     * @throws PersistenceException If there is a problem with the database
     */
    public void activate(
            final AuthenticationRealm target)
            throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int activateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement(ACTIVATE));
            stmt.setLong(1, id);

            activateCount = stmt.executeUpdate();

            // No matching row is an error. This exception is itself caught below and wrapped
            // again.
            if (activateCount == 0) {
                throw new PersistenceException("Could not activate Authentication Realm.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error activating Authentication Realm in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Deactivates this AuthenticationRealm in the data store.
     * 
     * @param target The AuthenticationRealm to deactivate
     * @throws PersistenceException If there is a problem with the database
     */
    public void deactivate(
            final AuthenticationRealm target)
            throws PersistenceException {
        long id = target.getId();
        PreparedStatement stmt = null;
        int deactivateCount = 0;

        try {
            stmt = getConnection().prepareStatement(getStatement(DEACTIVATE));
            stmt.setLong(1, id);

            deactivateCount = stmt.executeUpdate();

            if (deactivateCount == 0) {
                throw new PersistenceException(
                        "Could not deactivate Authentication Realm.  Please check your permissions.");
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error deactivating Authentication Realm in database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Retrieve a specific object.
     * 
     * @param name The name to search for
     * @return the found AuthenticationRealm
     */
    public Persistent restoreForName(
            final String name) 
            throws PersistenceException {
        Persistent result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null name returns null without querying.
        if (name != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_NAME));
                stmt.setString(1, name);
                rs = stmt.executeQuery();
    
                // If several rows match, only the first is returned.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring Authentication Realm from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        return result;
    }
}
