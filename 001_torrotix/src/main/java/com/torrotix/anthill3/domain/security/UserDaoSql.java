/*
 * Reads and writes User rows through named SQL statements fetched with getStatement. Each result
 * row becomes a User in restore, and parameters are bound by position for every query and update.
 * Lookups that loop over restore drain the ResultSet until it returns null, while single lookups
 * call it once and so see only the first row. Changes to a user, its role links and its password
 * are guarded against the acting user held in the user field: assertPermission for most edits, an
 * isAdmin test for password resets, and a check on each role when membership changes. Statements
 * and result sets are closed in finally blocks, and JDBC and other checked failures are wrapped in
 * PersistenceException.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Data Access Object implementation for User objects using SQL storage.
 */
public class UserDaoSql extends DaoSql {
    /* SQL statement keys */
    private static final String REACTIVATE_USER = "REACTIVATE_USER";
    /**
     * Keys handed to getStatement. Only INIT_ADMIN_PASSWORD, RESTORE_ALL_FOR_CASE_NAMES and
     * RESTORE_ALL_FOR_PERSISTENT_AND_PERMISSION are referenced through these constants; the other
     * methods pass their keys as string literals, so renaming a key means updating both places.
     */
    private static final String INIT_ADMIN_PASSWORD = "INIT_ADMIN_PASSWORD";
    private static final String RESTORE_PASSWORD = "RESTORE_PASSWORD";
    private static final String UPDATE_PASSWORD = "RESET_PASSWORD";
    private static final String RESET_PASSWORD = "RESET_PASSWORD";
    private static final String RESTORE_ALL_FOR_REALM = "RESTORE_ALL_FOR_REALM";
    private static final String RESTORE_ALL_INACTIVE_FOR_REALM = 
        "RESTORE_ALL_INACTIVE_FOR_REALM";
    private static final String INSERT_USER_ROLE = "INSERT_USER_ROLE";
    private static final String RESTORE_ALL_ACTIVE_FOR_ROLE = "RESTORE_ALL_ACTIVE_FOR_ROLE";
    private static final String RESTORE_ALL_INACTIVE_FOR_ROLE = 
        "RESTORE_ALL_INACTIVE_FOR_ROLE";
    private static final String RESTORE_FOR_NAME = "RESTORE_FOR_NAME";
    private static final String RESTORE_FOR_NAME_AND_REALM = "RESTORE_FOR_NAME_AND_REALM";
    private static final String RESTORE_FOR_CASE_NAME  = "RESTORE_FOR_CASE_NAME";
    private static final String RESTORE_FOR_CASE_NAME_AND_REALM = 
        "RESTORE_FOR_CASE_NAME_AND_REALM";
    private static final String RESTORE_ALL_FOR_NAMES = "RESTORE_ALL_FOR_NAMES";
    private static final String RESTORE_ALL_FOR_CASE_NAMES = "RESTORE_ALL_FOR_CASE_NAMES";
    private static final String RESTORE_ALL_FOR_NAMES_AND_REALM = 
        "RESTORE_ALL_FOR_NAMES_AND_REALM";
    private static final String RESTORE_ALL_FOR_CASE_NAMES_AND_REALM = 
        "RESTORE_ALL_FOR_CASE_NAMES_AND_REALM";
    private static final String RESTORE_ALL_FOR_PERSISTENT_AND_PERMISSION =
        "RESTORE_ALL_FOR_PERSISTENT_AND_PERMISSION";
    private static final String DELETE_USER_ROLE = "DELETE_USER_ROLE";
    private static final String IS_USER_IN_ROLE = "IS_USER_IN_ROLE";
    private static final String RESTORE_ALL_FOR_CHANGELOG_NAME = "RESTORE_ALL_FOR_CHANGELOG_NAME";

    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restoreAll()
     */
    @Override
    public Persistent[] restoreAll() 
    throws PersistenceException {
        // Collects every row of RESTORE_ALL, a statement that takes no parameters.
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_ALL"));

            rs = stmt.executeQuery();

            Persistent target = null;
            // restore advances the cursor itself and returns null once next() fails, so this loop
            // reads the whole result set; calling rs.next() here as well would skip rows.
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            // Any failure, including one inside restore, reaches the caller as a single
            // PersistenceException with the original as its cause.
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }


        // The array is created as User[] though declared Persistent[], so callers may cast the
        // result to User[]. With no rows it is an empty array, not null.
        Persistent result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    public User[] restoreAllForRealm(AuthenticationRealm realm) 
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_ALL_FOR_REALM"));
            // realm.getId() runs inside the try, so a null realm or a null id surfaces as a
            // PersistenceException rather than a bare NullPointerException.
            stmt.setLong(1, realm.getId().longValue());

            rs = stmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }


        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    public User[] restoreAllInactiveForRealm(AuthenticationRealm realm) 
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().prepareStatement(
                getStatement("RESTORE_ALL_INACTIVE_FOR_REALM"));
            // This differs from restoreAllForRealm only in the statement key, so which users count
            // as inactive is decided entirely by the SQL text.
            stmt.setLong(1, realm.getId().longValue());

            rs = stmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }


        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    public User[] restoreAllForRole (Role role) 
    throws PersistenceException {
        List resultList = new ArrayList();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = this.getConnection().prepareStatement(
                this.getStatement("RESTORE_ALL_ACTIVE_FOR_ROLE"));
            // The role id is the only parameter of RESTORE_ALL_ACTIVE_FOR_ROLE.
            pstmt.setLong(1, role.getId().longValue());
            
            rs = pstmt.executeQuery();
            
            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        User result[] = new User[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    public User[] restoreAllInactiveForRole (Role role) 
    throws PersistenceException {
        // Delegates to restoreAllForQuery, with the role id as the single parameter and
        // User[].class as the array type, then casts the result.
        return (User[]) this.restoreAllForQuery("RESTORE_ALL_INACTIVE_FOR_ROLE", 
                                                        User[].class,
                                                        role.getId());
    }

    public Persistent restoreForName(String username) 
    throws PersistenceException {
        Persistent result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(
                getStatement("RESTORE_FOR_NAME"));
            pstmt.setString(1, username);

            rs = pstmt.executeQuery();

            // restore is called once, so only the first matching row is returned, or null when
            // none matches; any further rows are ignored.
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    public User restoreForNameAndRealm(String username, AuthenticationRealm realm) 
    throws PersistenceException {
        User result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(
                getStatement("RESTORE_FOR_NAME_AND_REALM"));
            pstmt.setString(1, username);
            pstmt.setLong(2, realm.getId().longValue());

            rs = pstmt.executeQuery();

            // restore in this class returns either a User or null, so this cast cannot fail.
            result = (User) restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    public Persistent restoreForCaseName(String username)
    throws PersistenceException {
        Persistent result = null;
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(
                getStatement("RESTORE_FOR_CASE_NAME"));
            // The name is bound unchanged, so any difference from restoreForName lies only in the
            // text of the two statements.
            pstmt.setString(1, username);
            
            rs = pstmt.executeQuery();
            
            result = restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    public User restoreForCaseNameAndRealm(String username, AuthenticationRealm realm) 
    throws PersistenceException {
        User result = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            pstmt = getConnection().prepareStatement(
                getStatement("RESTORE_FOR_CASE_NAME_AND_REALM"));
            pstmt.setString(1, username);
            // The realm id is the second parameter, after the name.
            pstmt.setLong(2, realm.getId().longValue());

            rs = pstmt.executeQuery();

            result = (User) restore(rs);
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }
        finally {
            close(rs, pstmt);
        }
        
        return result;
    }
    
    public User[] restoreAllForNames(String[] usernames)
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // The statement text holds a {0} slot that receives the placeholder list.
            // MessageFormat treats single quotes as quoting, so any literal apostrophe in the
            // stored statement must be escaped.
            MessageFormat sql = new MessageFormat(getStatement("RESTORE_ALL_FOR_NAMES"));
            StringBuilder sb = new StringBuilder();
            // Builds one upper(?) per name, joined by commas; for three names the slot becomes
            // upper(?),upper(?),upper(?). With an empty array the slot receives an empty string
            // and no parameter is bound.
            for (int i = 0; i < usernames.length; i++) {
                sb.append("upper(?)");
                if (i < usernames.length - 1) {
                    sb.append(",");
                }
            }
            String s = sql.format(new String[] {sb.toString()});
            pstmt = getConnection().prepareStatement(s);

            // JDBC parameters are 1-based, so name i goes to position i + 1, matching the ith
            // upper(?).
            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }

            rs = pstmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * The active users with exactly these names, one placeholder per name as in
     * restoreAllForNames.
     */
    public User[] restoreAllForCaseNames(String[] usernames)
    throws PersistenceException {
        // StringUtils.repeat yields ?,?,? for three names. Unlike restoreAllForNames, the bound
        // values are not wrapped in upper().
        String sql = MessageFormat.format(getStatement(RESTORE_ALL_FOR_CASE_NAMES),
            StringUtils.repeat("?", ",", usernames.length));
        // The names array is spread as the query parameters in order, and the resulting list is
        // copied into a User[] of the same size.
        List users = restoreQueryResultForQuery(sql, Integer.MAX_VALUE, 0, (Object[]) usernames).getResults();
        return (User[]) users.toArray(new User[users.size()]);
    }
    
    public User[] restoreAllForNamesAndRealm(String[] usernames, AuthenticationRealm realm)
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            MessageFormat sql = new MessageFormat(getStatement("RESTORE_ALL_FOR_NAMES_AND_REALM"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < usernames.length; i++) {
                sb.append("upper(?)");
                if (i < usernames.length - 1) {
                    sb.append(",");
                }
            }
            pstmt = getConnection().prepareStatement(
                    sql.format(new String[] {sb.toString()}));

            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }
            // The realm id follows all the name placeholders, so for two names it is parameter 3.
            // The statement's realm placeholder must therefore come after the {0} list.
            pstmt.setLong(usernames.length + 1, realm.getId().longValue());

            rs = pstmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    public User[] restoreAllForCaseNamesAndRealm(String[] usernames, AuthenticationRealm realm)
    throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            MessageFormat sql = new MessageFormat(
                getStatement("RESTORE_ALL_FOR_CASE_NAMES_AND_REALM"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < usernames.length; i++) {
                // These are bare ? placeholders, where restoreAllForNamesAndRealm uses upper(?),
                // so the names are sent exactly as given.
                sb.append("?");
                if (i < usernames.length - 1) {
                    sb.append(",");
                }
            }
            pstmt = getConnection().prepareStatement(
                    sql.format(new String[] {sb.toString()}));

            for (int i = 0; i < usernames.length; i++) {
                pstmt.setString(i + 1, usernames[i]);
            }
            pstmt.setLong(usernames.length + 1, realm.getId().longValue());

            rs = pstmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring users from database", e);
        }
        finally {
            close(rs, pstmt);
        }

        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    public User[] restoreAllForChangelogNameAndRepository(String userName, Long repoId)
            throws PersistenceException {
        List<Persistent> resultList = new ArrayList<Persistent>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                getStatement("RESTORE_ALL_FOR_CHANGELOG_NAME"));
            
            int col = 0;
            
            col++;
            pstmt.setString(col, userName);

            col++;
            // setLong unboxes repoId, so a null repository id throws inside the try and is
            // reported as a PersistenceException.
            pstmt.setLong(col, repoId);

            col++;
            // The user name is bound a second time as parameter 3, so the statement must take
            // three parameters in the order name, repository, name.
            pstmt.setString(col, userName);

            rs = pstmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        } finally {
            close(rs, pstmt);
        }

        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#restore(java.sql.ResultSet)
     */
    @Override
    public Persistent restore(ResultSet rs)
    throws PersistenceException {
        // Consumes one row per call: it calls rs.next() itself, builds a User from that row, and
        // returns null once the cursor is exhausted, which is how every caller's loop ends.
        User result = null;

        try {
            if (rs.next()) {
                long id = rs.getLong("ID"); //$NON-NLS-1$
                String name = rs.getString("NAME"); //$NON-NLS-1$
                // CAN_DELETE and INACTIVE are stored as integers. Any nonzero value counts as
                // true, so 1 and 2 both give true, and only 0 gives false.
                boolean canDelete = rs.getInt("CAN_DELETE") != 0;
                long realm = rs.getLong("AUTH_REALM_ID");
                String realmClass = rs.getString("CLASS");
                boolean inactive = rs.getInt("INACTIVE") != 0;
                int failedLoginCount = rs.getInt("FAILED_LOGIN_COUNT");
                // getInt and getLong return 0 for SQL NULL, so a user with no recorded failures
                // reads as count 0 and time 0.
                long lastFailedLoginTime = rs.getLong("LAST_FAILED_LOGIN_TIME");
                
                // The realm is recorded as a Handle built from the CLASS and AUTH_REALM_ID columns
                // of the same row.
                Handle authRealmHandle = new Handle(realmClass, Long.valueOf(realm));

                result = new User(false);
                result.setId(id);

                // Values are set by field name through ClassMetaData, so these strings must stay
                // in step with the field names declared in User.
                ClassMetaData md = ClassMetaData.get(User.class);
                md.injectFieldValue(result, "name", name); //$NON-NLS-1$
                md.injectFieldValue(result, "deleteable", canDelete);
                md.injectFieldValue(result, "inactive", inactive);
                md.injectFieldValue(result, "failedLoginCount", failedLoginCount);
                md.injectFieldValue(result, "lastFailedLoginTime", lastFailedLoginTime);
                md.injectFieldValue(result, "authRealmHandle", authRealmHandle);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring user from database", e);
        }

        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#insert(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void insert(Persistent target)
    throws PersistenceException {
        User usr = (User) target;

        // The permission check runs before any SQL and outside the try, so whatever it throws
        // reaches the caller unwrapped.
        assertPermission(usr);

        PreparedStatement pstmt = null;
        try {
            String sql = getStatement("INSERT"); //$NON-NLS-1$
            pstmt = getConnection().prepareStatement(sql);
            int col = 0;

            col++;
            pstmt.setLong(col, usr.getId().longValue());

            col++;
            pstmt.setString(col, usr.getName());

            col++;
            // Only the encrypted form of the password is written; updatePassword and
            // isAdminConfigured decrypt it when they read it back.
            pstmt.setString(col, CryptStringUtil.encrypt(usr.getPassword()));

            col++;
            // The flag is stored as 1 or 0, which matches the nonzero test restore applies to
            // CAN_DELETE.
            pstmt.setInt(col, usr.isDeleteable() ? 1 : 0);
            
            col++;
            pstmt.setLong(col, usr.getAuthenticationRealm().getId().longValue());

            pstmt.executeUpdate();
            
            sql = getStatement("INSERT_USER_ROLE");
            Role userRole = usr.userRole;
            // The INSERT statement is closed before the variable is reused for the role link,
            // because the finally block closes only the statement the variable holds last.
            if (userRole != null) {
                close(pstmt);
                pstmt = this.getConnection().prepareStatement(
                    this.getStatement("INSERT_USER_ROLE"));
                
                col = 0;
                
                col++;
                pstmt.setLong(col, usr.getId().longValue());

                col++;
                pstmt.setLong(col, userRole.getId().longValue());

                pstmt.executeUpdate();
            }
            
            PersistentHashSet roles = usr.roles;
            if (roles != null) {
                // Only execute collection modifications if the collection
                // has been initialized
                this.storeUserRoles(usr.getId(), roles);
                // fixate runs only after storeUserRoles returns, so if any link fails the set is
                // not fixated and the error propagates as a PersistenceException.
                roles.fixate();
            }
            
        }
        catch (Exception e) {
            throw new PersistenceException("Error storing User in database", e);
        }
        finally {
            close(pstmt);
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#update(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void update(Persistent target)
    throws PersistenceException {
        User usr = (User) target;

        // The same rule as in insert applies: a stored user editing its own record passes without
        // SECURITY_ADMIN.
        assertPermission(usr);

        PreparedStatement stmt = null;
        try {

            String sql = getStatement("UPDATE"); //$NON-NLS-1$
            stmt = getConnection().prepareStatement(sql);
            int col = 0;

            col++;
            // Only the name is written, keyed by the id as the second parameter; update does not
            // change the password, the realm or the deletable flag.
            stmt.setString(col, usr.getName());

            col++;
            stmt.setLong(col, usr.getId().longValue());

            stmt.executeUpdate();
            
            PersistentHashSet roles = usr.roles;
            if (roles != null) {
                // Only execute collection modifications if the collection
                // has been initialized
                this.storeUserRoles(usr.getId(), roles);
                roles.fixate();
            }
        }
        catch (Exception e){
            throw new PersistenceException("Error updating User in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    private void storeUserRoles(long userId, PersistentHashSet roles) 
    throws PersistenceException {
        // Only the set's pending changes are written, inserts first and then deletes; the roles
        // that were already stored are not touched.
        Object[] newRoles = roles.getInsertedArray();
        Object[] deletedRoles = roles.getDeletedArray();

        PreparedStatement stmt = null;

        try {
            stmt = this.getConnection().prepareStatement(getStatement("INSERT_USER_ROLE"));

            for (Object newRole : newRoles) {
                Role role = (Role) newRole;
                
                //if it is not a user role, then logged in user must be admin or in group
                if (!role.isUserRole() && !user.isAdmin() && !isUserInRole(role)) {
                    throw new PersistenceException("User can not grant role membership to" +
                            " a role they are not in: " + role.getName());
                }

                int col = 0;
                col++;
                stmt.setLong(col, userId);

                col++;
                stmt.setLong(col, role.getId().longValue());

                stmt.executeUpdate();
            }
            // The insert statement is closed before the variable is reused for deletions; the
            // finally block closes only the delete statement.
            close(null, stmt);

            stmt = this.getConnection().prepareStatement(getStatement("DELETE_USER_ROLE"));
            
            for (Object deletedRole : deletedRoles) {
                Role role = (Role) deletedRole;
                
                //logged in user must be admin or in the role to remove it
                if (user.isAdmin() || isUserInRole(role)) {
                    int col = 0;
                    col++;
                    stmt.setLong(col, userId);

                    col++;
                    stmt.setLong(col, role.getId().longValue());

                    stmt.executeUpdate();
                }
            }
        }
        catch (Exception e){
            throw new PersistenceException("Error storing object in database", e); 
        }
        finally {
            close(stmt);
        }
    }

    /**
     * Returns true if IS_USER_IN_ROLE yields at least one row for the acting user's id and the
     * role id, bound in that order. The target user of storeUserRoles plays no part in it.
     */
    private boolean isUserInRole(Role role) 
    throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        
        try {
            stmt = this.getConnection().prepareStatement(getStatement("IS_USER_IN_ROLE"));
            stmt.setLong(1, user.getId());
            stmt.setLong(2, role.getId());
            rs = stmt.executeQuery();
            result = rs.next();
        }
        catch (Exception e) {
            throw new PersistenceException("Error checking if User is in Role", e);
        }
        finally {
            close(rs, stmt);
        }
        
        return result;
    }
    
    /**
     * Method for users to change their own password
     * @param usr
     * @param password
     * @param newPassword
     * @throws PersistenceException
     */
    public void updatePassword(User usr, String password, String newPassword) 
    throws PersistenceException {
        // A user changing their own stored password passes this check; changing another user's
        // password requires SECURITY_ADMIN.
        assertPermission(usr);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            boolean doUpdate = false;
            String passwordCheck = null;
            
            // Get the existing password for the given user
            String sql = getStatement("RESTORE_PASSWORD");
            stmt = getConnection().prepareStatement(sql);
            int col = 0;
            col++;
            stmt.setLong(col, usr.getId().longValue());
            
            // If the password for the user exists
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Check that the current password matches the password parameter
                passwordCheck = CryptStringUtil.decrypt(rs.getString(1));
                if (passwordCheck != null 
                && passwordCheck.length() > 0 
                && passwordCheck.equals(password)) {
                    doUpdate = true;
                }
            }
            // The result set is closed before the statement is swapped. The finally block's
            // close(rs, stmt) then closes rs again, together with whichever statement is current.
            rs.close();
            
            // If the existing password matched, save the new one
            if (doUpdate) {
                close(stmt);
                sql = getStatement("RESET_PASSWORD");
                stmt = getConnection().prepareStatement(sql);
                col = 0;
                col++;
                stmt.setString(col, CryptStringUtil.encrypt(newPassword));
                col++;
                stmt.setLong(col, usr.getId().longValue());
    
                stmt.executeUpdate();
            }
            // If the existing password did not match, throw an Exception 
            else {
                throw new PersistenceException("Error updating User password: The " 
                + "existing password did not match the supplied password.");
            }
        }
        catch (PersistenceException e){
            // The exception is rethrown as is, so the mismatch message is not wrapped by the
            // generic handler below.
            throw e;
        }
        catch (Exception e){
            throw new PersistenceException("Error updating User password", e);
        }
        finally {
            close(rs, stmt);
        }
    }
    
    /**
     * Reset the user's password
     * Only the admin user can do this
     * @param usr
     * @param password
     * @throws PersistenceException
     */
    public void resetPassword(User usr, String password) 
    throws PersistenceException {
        
        // The check is outside the try, so the authorization exception is not turned into a
        // PersistenceException. No current password is asked for on this path.
        if (!user.isAdmin()) {
            throw new AuthorizationRuntimeException("Only the 'admin' user can reset passwords.");
        }
        
        PreparedStatement stmt = null;
        
        try {
            // Reset the password to the given password
            String sql = getStatement("RESET_PASSWORD");
            stmt = getConnection().prepareStatement(sql);
            int col = 0;
            col++;
            stmt.setString(col, CryptStringUtil.encrypt(password));
            col++;
            stmt.setLong(col, usr.getId().longValue());
            
            int numChanged = stmt.executeUpdate();
            
            // If the password was not changed sucessfully, throw an Exception 
            if (numChanged == 0) {
                throw new PersistenceException("Error resetting User password");
            }
        }
        catch (PersistenceException e){
            throw e;
        }
        catch (Exception e){
            throw new PersistenceException("Error resetting User password", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.DaoSql#delete(com.torrotix.anthill3.domain.persistent.Persistent)
     */
    @Override
    public void delete(Persistent target)
    throws PersistenceException {
        User usr = (User) target;

        assertPermission(usr);

        // Permission is checked first, so an unauthorized caller gets that error even for a user
        // that cannot be deleted. The flag comes from CAN_DELETE as loaded by restore.
        if (usr.isDeleteable()) {
            super.delete(target);
        } else {
            throw new PersistenceException("User cannot be deleted");
        }
    }
    
    /**
     * Reactivates the user to active from inactive.
     * @param userId
     */
    public void reactivateUser(Long userId)
    throws PersistenceException {
        
        // Ensure the user is administrator
        assertPermission();
        
        PreparedStatement stmt = null;

        int results = 0;
        try {
            String sql = getStatement("REACTIVATE_USER"); //$NON-NLS-1$
            stmt = getConnection().prepareStatement(sql);
            // setLong unboxes userId, so a null id fails inside the try and is wrapped.
            stmt.setLong(1, userId);
            results = stmt.executeUpdate();
            
            // Zero updated rows is raised here, and the catch just below passes this exception on
            // unchanged.
            if (results == 0){
                throw new PersistenceException("Unable to reactivate the User");
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error reactivating the User in the database", e);
        }
        finally {
            close(stmt);
        }
    }


    /**
     * Sets the user's failed login count back to 0.
     * @param userId
     */
    public void resetAuthFailures(Long userId)
    throws PersistenceException {
        // Only the user id is passed; RESET_AUTH_FAILURES takes it as its sole parameter.
        updateAuthFailures("RESET_AUTH_FAILURES", userId);
    }

    /**
     * Counts one more failed login for the user, at the current time.
     * @param userId
     */
    public void incrementAuthFailures(Long userId)
    throws PersistenceException {
        // The parameters are the current time in milliseconds and then the user id, so the
        // statement must expect them in that order.
        updateAuthFailures("INCREMENT_AUTH_FAILURES", System.currentTimeMillis(), userId);
    }

    private void updateAuthFailures(String statementName, Object... params)
    throws PersistenceException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(getStatement(statementName));
            // params are handed to setParameters in the order the caller gave them.
            setParameters(stmt, params);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            throw new PersistenceException("Error updating the User's authentication failures", e);
        }
        finally {
            close(stmt);
        }
    }
    
    public User[] getUsersWithPermissionToPersistent(Handle handle, String resourceAction)
            throws PersistenceException {
        List resultList = new ArrayList();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = getConnection().prepareStatement(
                getStatement(RESTORE_ALL_FOR_PERSISTENT_AND_PERMISSION));
            
            // The binding order is target id, the target's class name, then the resource action.
            pstmt.setLong(1, handle.getId().longValue());
            pstmt.setString(2, handle.getTargetClass().getName());
            pstmt.setString(3, resourceAction);

            rs = pstmt.executeQuery();

            Persistent target = null;
            while((target = restore(rs)) != null) {
                resultList.add(target);
            }
        } catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        } finally {
            close(rs, pstmt);
        }

        User result[] = new User[resultList.size()];
        resultList.toArray(result);

        return result;
    }

    /**
     * Assert the SystemFunction.SECURITY_ADMIN permission unless the given
     * user is the current, already stored user.
     * @param usr User being modified.
     */
    public void assertPermission(User usr) {
        // Example: a User for which isNew() is true always requires SECURITY_ADMIN, even if it
        // equals user, while a stored user changing its own record skips the check. insert,
        // update, delete and updatePassword all go through this.
        if (usr.isNew() || !user.equals(usr)) {
            assertPermission();
        }
    }
    /**
     * Assert the SystemFunction.SECURITY_ADMIN permission.
     */
    public void assertPermission() {
        // reactivateUser calls this form directly, so reactivation always requires SECURITY_ADMIN.
        SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
    }

    /**
     * Checks whether the administrator account has been configured (password set
     * up).
     * 
     * @return whether the administrator password is set
     * @throws PersistenceException
     */
    public Boolean isAdminConfigured() 
    throws PersistenceException {
        // result starts as true, so if RESTORE_PASSWORD finds no row the admin counts as
        // configured. Only a row whose decrypted password is null or empty gives false.
        boolean result = true;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sql = getStatement("RESTORE_PASSWORD");
            stmt = getConnection().prepareStatement(sql);
            int col = 0;
            col++;
            // id of the administrator user
            stmt.setLong(col, 3L);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                String pswd = CryptStringUtil.decrypt(rs.getString(1));
                // Example: an empty stored password decrypts to "", whose length is 0, so result
                // becomes false.
                result = !(pswd == null || pswd.length() == 0);
            }
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Sets the admin password if it has not yet been configured.
     * 
     * @param password
     * @throws PersistenceException 
     */
    public void initAdminPassword(String password)
    throws PersistenceException {
        // isAdminConfigured reports true when the row is missing, so this method also refuses to
        // run in that case.
        if (isAdminConfigured()) {
            throw new PersistenceException("Admin user password has already been initialized");
        }
        PreparedStatement stmt = null;

        int results = 0;
        try {
            String sql = getStatement(INIT_ADMIN_PASSWORD);
            stmt = getConnection().prepareStatement(sql);

            // INIT_ADMIN_PASSWORD takes only the encrypted password; which row it updates is fixed
            // by the statement text.
            stmt.setString(1, CryptStringUtil.encrypt(password));

            results = stmt.executeUpdate();

            // Zero updated rows is reported as already initialized. This branch is separate from
            // the check at the top of the method.
            if (results == 0) {
                throw new PersistenceException("Admin password has already been initialized");
            }
        }
        catch (PersistenceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring Users from database", e);
        }
        finally {
            // There is no result set here, so only the statement is closed.
            close(null, stmt);
        }

    }
}
