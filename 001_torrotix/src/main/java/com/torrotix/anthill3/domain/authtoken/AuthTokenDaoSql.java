package com.torrotix.anthill3.domain.authtoken;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.persistence.collections.MapEntry;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Reads and writes AuthToken rows and each token's class-to-Handle context rows through JDBC,
 * fetching each SQL text from getStatement by one of the key constants below.
 */
public class AuthTokenDaoSql
extends DaoSql<AuthToken> {
    private static final Logger log = Logger.getLogger(AuthTokenDaoSql.class);

    protected static final String RESTORE_FOR_TOKEN =
        "RESTORE_FOR_TOKEN";
    
    protected static final String RESTORE =
        "RESTORE";

    protected static final String INSERT_CONTEXT = "INSERT_CONTEXT";
    protected static final String UPDATE_CONTEXT = "UPDATE_CONTEXT";
    protected static final String DELETE_CONTEXT = "DELETE_CONTEXT";
    protected static final String RESTORE_ALL_CONTEXTS_FOR_AUTH = "RESTORE_ALL_CONTEXTS_FOR_AUTH";
    protected static final String RESTORE_CONTEXT_FOR_AUTH = "RESTORE_CONTEXT_FOR_AUTH";
    protected static final String RESTORE_ALL_AUTH_TOKENS_FOR_USER = "RESTORE_ALL_AUTH_TOKENS_FOR_USER";
    protected static final String UPDATE_LAST_USED_FOR_TOKEN = "UPDATE_LAST_USED_FOR_TOKEN";
    
    /**
     * Binds the six columns in the order id, version, token, user id, expiration and description,
     * which must match the placeholders of the INSERT statement; LAST_USED and LAST_USED_HOST are
     * not written here and are set later by updateLastUsedForToken.
     */
    public void insert(AuthToken target)
    throws PersistenceException {
        long id = target.getId();
        long ver = target.getVer();

        PreparedStatement stmt = null;

        // The access check runs before a connection or statement is touched, so a refused caller
        // causes no partial write.
        assertWriteAccess(target);

        try {
            int col = 0;
            stmt = getConnection().prepareStatement(getStatement("INSERT"));
            col++; stmt.setLong(col, id);
            col++; stmt.setLong(col, ver);
            col++; stmt.setString(col, target.getToken()); 
            col++; stmt.setLong(col, target.getUserId());
            col++; stmt.setLong(col, target.getExpiration());
            col++; stmt.setString(col, target.getDescription());

            stmt.executeUpdate();

            // A null context map means the contexts were never loaded or set, so no context rows
            // are written; fixate follows the row writes so the map's recorded changes count as
            // stored.
            if (target.getContextMap() != null) {
                storeHandleMap(target);
                ((PersistentHashMap<Class<?>, Handle>) target.getContextMap()).fixate();
            }
        }
        catch (Exception e) {
            // Any failure, including an SQLException or a failed cast of the context map, reaches
            // the caller as a PersistenceException; the finally block still closes the statement.
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Only the context rows are written here; changes to the token's own columns, such as
     * description or expiration, are not sent to the database by this method.
     */
    public void update(AuthToken target)
    throws PersistenceException {

        assertWriteAccess(target);

        if (target.getContextMap() != null) {
            storeHandleMap(target);
            ((PersistentHashMap<Class<?>, Handle>) target.getContextMap()).fixate();
        }
    }

    /**
     * Each call consumes at most one row by advancing the cursor itself, and returns null once the
     * rows run out, which is what lets restoreAllAuthTokensForUser call it in a loop; by JDBC
     * rules a SQL NULL in ID or USER_ID comes back as 0, not null.
     */
    public AuthToken restore(ResultSet rs) throws PersistenceException {
        AuthToken result = null;

        try {
            if (rs.next()) {
                Long id = rs.getLong("ID");
                long ver = rs.getLong("VERSION");
                String token = rs.getString("TOKEN");
                Long userId = rs.getLong("USER_ID");
                long expiration = rs.getLong("EXPIRATION");
                String description = rs.getString("DESCRIPTION");
                Date lastUsed = DaoSqlHelper.readDate(rs, "LAST_USED");
                String lastUsedHost = rs.getString("LAST_USED_HOST");

                // Create object
                result = new AuthToken(false);

                // Set members
                result.setId(id);
                result.setVer(ver);
                // Fields are assigned directly rather than through setters, so the values loaded
                // from the row are copied in as they are.
                result.expiration = expiration;
                result.token = token;
                result.userId = userId;
                result.description = description;
                result.lastUsed = lastUsed;
                result.lastUsedHost = lastUsedHost;
            } 
        } catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }

        return result;
    }

    /**
     * Checks ownership or the admin permission first; the deletion itself is left to DaoSql, and
     * this class removes no context rows on delete.
     */
    public void delete(AuthToken target)
    throws PersistenceException {
        assertWriteAccess(target);
        super.delete(target);
    }

    /**
     * A null token returns null without querying; a token with no matching row also returns null,
     * and if several rows match only the first is read.
     */
    public AuthToken restoreForToken(String token)
    throws PersistenceException {
        AuthToken result = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (token != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_FOR_TOKEN));
                stmt.setString(1, token);
                rs = stmt.executeQuery();
                
                result = restore(rs);
            } catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            } finally {
                close(rs, stmt);
            }
        }

        return result;
    }

    /**
     * Records that the token was used now, from the given host.
     */
    public void updateLastUsedForToken(AuthToken token, String host)
    throws PersistenceException {
        // One Date is taken up front so the value written to the database and the value kept on
        // the object are the same instant.
        Date now = new Date();
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE_LAST_USED_FOR_TOKEN));
            // Parameter order is timestamp, host, then the token id used to select the row.
            DaoSqlHelper.setTimestamp(stmt, 1, now);
            stmt.setString(2, host);
            stmt.setLong(3, token.getId());
            stmt.executeUpdate();
            // The in-memory fields change only after executeUpdate returns, so a failed update
            // leaves the object as it was; no access check is made here.
            token.lastUsed = now;
            token.lastUsedHost = host;
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Never returns null: a null user or a user with no tokens gives an empty array.
     */
    public AuthToken[] restoreAllAuthTokensForUser(User user)
    throws PersistenceException {
        List<AuthToken> result = new LinkedList<AuthToken>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (user != null) {
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_AUTH_TOKENS_FOR_USER));
                stmt.setLong(1, user.getId());
                rs = stmt.executeQuery();
                
                AuthToken temp = null;
                // Stops when restore returns null, that is, when the result set has no further
                // row.
                while ((temp = restore(rs)) != null) {
                    result.add(temp);
                }
            } catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            } finally {
                close(rs, stmt);
            }
        }

        return result.toArray(new AuthToken[0]);
    }

    /**
     * Writes the map's pending changes in three passes, inserts, then updates, then deletes, each
     * with its own prepared statement; the key is stored as the class's canonical name and the
     * value as the handle's id, so for token 42 an inserted entry of class a.B.C with handle 7
     * becomes the row (42, "a.B.C", 7).
     */
    private void storeHandleMap(AuthToken authToken) throws PersistenceException {
        PersistentMap<Class<?>, Handle> contextMap = (PersistentMap<Class<?>, Handle>) authToken.getContextMap();
        Long id = authToken.getId();

        if (contextMap != null) {
            MapEntry[] newEntries = contextMap.getInsertedArray();
            MapEntry[] updatedEntries = contextMap.getUpdatedArray();
            MapEntry[] deletedEntries  = contextMap.getDeletedArray();

            PreparedStatement stmt = null;

            try {

                // inserted entries
                stmt = getConnection().prepareStatement(getStatement(INSERT_CONTEXT));
                for (MapEntry entry : newEntries) {
                    int col = 0;

                    col++; stmt.setLong(col, id);
                    col++; stmt.setString(col, ((Class<?>) entry.getKey()).getCanonicalName());
                    col++; stmt.setLong(col, ((Handle) entry.getValue()).getId());

                    stmt.executeUpdate();
                }

                // The insert statement is closed before the variable is reassigned, because the
                // finally block can only close the statement held last.
                close(stmt);

                // updated entries
                stmt = getConnection().prepareStatement(getStatement(UPDATE_CONTEXT));
                for (MapEntry entry : updatedEntries) {
                    int col = 0;

                    // In the UPDATE the new handle id comes first, followed by the token id and
                    // class name that select the row to change.
                    col++; stmt.setLong(col, ((Handle) entry.getValue()).getId());
                    col++; stmt.setLong(col, id);
                    col++; stmt.setString(col, ((Class<?>) entry.getKey()).getCanonicalName());

                    stmt.executeUpdate();
                }

                close(stmt);

                // deleted entries
                stmt = getConnection().prepareStatement(getStatement(DELETE_CONTEXT));
                for (MapEntry entry : deletedEntries) {
                    int col = 0;

                    col++; stmt.setLong(col, id);
                    col++; stmt.setString(col, ((Class<?>) entry.getKey()).getCanonicalName());

                    stmt.executeUpdate();
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error storing object in database", e);
            }
            finally {
                close(stmt);
            }
        }
    }

    /**
     * Replaces the token's whole context map with one built from every stored row, so any unsaved
     * changes in the previous map are lost; when the token's id is null the map is set to null.
     */
    public void restoreAllContextsForAuth(AuthToken authToken)
    throws PersistenceException {
        PersistentHashMap<Class<?>, Handle> result = null;

        if (authToken != null && authToken.getId() != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_ALL_CONTEXTS_FOR_AUTH));
                stmt.setLong(1, authToken.getId());

                Map<Class<?>, Handle> class2Handle = new HashMap<Class<?>, Handle>();

                String className = null;
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Columns are read by position, 2 for the class name and 3 for the handle id,
                    // so this depends on the column order of the select statement.
                    className = rs.getString(2);
                    long id = rs.getLong(3);

                    // If two rows name the same class, the later row replaces the earlier one.
                    // ClassUtils also loads a nested class by its canonical name.
                    Class<?> clazz = ClassUtils.getClass(AuthTokenDaoSql.class.getClassLoader(), className);
                    class2Handle.put(clazz, newHandle(clazz, id));
                }

                result = new PersistentHashMap<Class<?>, Handle>(class2Handle);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        authToken.setContextMap(result);
    }

    /**
     * Loads the stored handle for a single class; if no row matches, the token's map is left
     * untouched. A null clazz fails inside the try and reaches the caller as a
     * PersistenceException.
     */
    public void restoreContextForAuth(AuthToken authToken, Class<?> clazz)
    throws PersistenceException {
        Handle result = null;

        if (authToken != null && authToken.getId() != null) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = getConnection().prepareStatement(getStatement(RESTORE_CONTEXT_FOR_AUTH));
                stmt.setLong(1, authToken.getId());
                stmt.setString(2, clazz.getCanonicalName());

                rs = stmt.executeQuery();

                if (rs.next()) {
                    // Column 3 is read by position as the handle id, the same layout used by
                    // restoreAllContextsForAuth.
                    result = newHandle(clazz, rs.getLong(3));
                }
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object", e);
            }
            finally {
                close(rs, stmt);
            }
        }

        // Runs only when a row matched. The stored row is put into the map directly, without
        // marking the token dirty, and counts as already saved unless the map holds unsaved
        // changes, so a later save does not insert it again.
        if (result != null) {
            if (authToken.getContextMap() == null) {
                authToken.setContextMap(new PersistentHashMap<Class<?>, Handle>());
            }
            PersistentMap<Class<?>, Handle> contextMap = (PersistentMap<Class<?>, Handle>) authToken.getContextMap();
            boolean saved = !contextMap.isDirty();
            contextMap.put(clazz, result);
            if (saved) {
                contextMap.fixate();
            }
        }
    }

    /**
     * ObjectUtils.equals compares without failing on a null user id; if the token belongs to user
     * 5 and the current user is 5, no permission check runs, while for current user 9
     * SECURITY_ADMIN is asserted.
     */
    private void assertWriteAccess(AuthToken token) {
        // only users with security_admin priv and the person who created the
        // auth token can do anything with an auth token
        if (!ObjectUtils.equals(token.getUserId(), user.getId())) {
            SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        }
    }
}
