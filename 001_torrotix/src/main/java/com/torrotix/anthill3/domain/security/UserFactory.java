/*
 * Looks up and updates User records through the current unit of work, mostly by wrapping a named
 * User method and its arguments in a delegate object and passing it to UnitOfWork.executeDelegate.
 * Reads use GenericDelegate, writes use GenericWriteTransactionDelegate, and the admin check uses
 * GenericNonPersistentDelegate. Apart from the two static user lookups, every method calls
 * UnitOfWork.getCurrent, so callers are expected to have a unit of work open first. Lookups that
 * return several users sort the array by name before returning it, except restoreAll. Overloads
 * that take a realm name resolve it to a realm first and fail with PersistenceException when it is
 * unknown.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.AuthenticationRealmFactory;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.GenericWriteTransactionDelegate;
import com.torrotix.anthill3.persistence.NoCurrentUnitOfWorkException;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Holds no per-instance state; the shared instance comes from getInstance, and the protected
 * constructor leaves further instances to this package and subclasses.
 */
public class UserFactory extends Factory {
    
    /**
     * Primary key restored by getSystemUser; GUEST_USER_ID plays the same role for getGuestUser.
     */
    public static final Long ANTHILL_USER_ID = 4L;
    public static final Long GUEST_USER_ID = 5L;
    
    /*
     *  Singleton
     */
    private static UserFactory instance = new UserFactory();
    
    /**
     * Returns the instance created by the static initializer when the class loads, so callers
     * never see null here.
     */
    public static UserFactory getInstance() {
        return instance;
    }
    
    /**
     * Cache of the first successful getSystemUser lookup, shared by all callers; if restore
     * returned null it stays null and the lookup is tried again on the next call.
     */
    private static User systemUser = null;

    /**
     * Restores the user with ANTHILL_USER_ID once and reuses it afterwards. When no unit of work
     * is current, getCurrent throws NoCurrentUnitOfWorkException, so one is created just for this
     * lookup and closed in the finally block even if restore fails; a unit of work the caller
     * already had is left open for its owner.
     */
    public static User getSystemUser() throws PersistenceException {
        if (systemUser == null) {
            // open a temporary unit of work when none is active
            UnitOfWork uow = null;
            boolean created = false;
            try {
                uow = UnitOfWork.getCurrent();
            }
            catch (NoCurrentUnitOfWorkException e) {
                // The created flag set next records that this method owns the new scope, so only a
                // scope opened here is closed below.
                uow = UnitOfWork.create(null);
                created = true;
            }
            
            try {
                // restore calls UnitOfWork.getCurrent itself, which now finds either the caller's
                // scope or the one just created.
                systemUser = getInstance().restore(ANTHILL_USER_ID);
                
            }
            finally {
                if (created) {
                    uow.close();
                }
            }
        }
        
        return systemUser;
    }
    
    /**
     * Unlike getSystemUser, the guest is restored on every call and never cached, and a missing
     * unit of work is detected with hasCurrent instead of by catching an exception; a scope
     * created here is closed in finally, while a caller's scope is not.
     */
    public static User getGuestUser() throws PersistenceException {
        User guest = null;
        UnitOfWork uow = null;
        boolean created = false;
        // open a temporary unit of work when none is active
        if (!UnitOfWork.hasCurrent()) {
            uow = UnitOfWork.create(null);
            created = true;
        }
        try {
            guest = getInstance().restore(GUEST_USER_ID);
        }
        finally {
            if (created && uow != null) {
                uow.close();
            }
        }
        return guest;
    }
    
    protected UserFactory() {
    }
    
    /**
     * Runs the User-side restoreAllForRole query with the role as its only argument, then sorts
     * the returned array in place with Persistent.NameComparator. The role, realm and name-list
     * variants below follow the same steps and differ only in the delegate method name and
     * argument types.
     */
    public User[] restoreAllForRole(Role role) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The Class array lists one parameter type per argument, in the same order as the
        // arguments that follow it.
        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllForRole", 
                    new Class[] { Role.class }, 
                    role);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public User[] restoreAllInactiveForRole(Role role) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllInactiveForRole", 
                    new Class[] { Role.class }, 
                    role);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Same steps as restoreAllForRole, selecting users by the given realm object instead of a
     * role.
     */
    public User[] restoreAllForRealm(AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllForRealm", 
                    new Class[] { AuthenticationRealm.class }, 
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Inactive counterpart of restoreAllForRealm, with the same sorting of the result.
     */
    public User[] restoreAllInactiveForRealm(AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllInactiveForRealm", 
                    new Class[] { AuthenticationRealm.class }, 
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Resolves realmName through AuthenticationRealmFactory and throws PersistenceException with
     * the name in its message when no realm comes back. It then runs the same query as the
     * overload that takes a realm object. The String-realm overloads of restoreForNameAndRealm,
     * restoreAllForNamesAndRealm and restoreAllForCaseNamesAndRealm use the same guard.
     */
    public User[] restoreAllForRealm(String realmName) throws PersistenceException {
        AuthenticationRealm realm = AuthenticationRealmFactory.getInstance().restore(realmName);
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllForRealm", 
                    new Class[] { AuthenticationRealm.class }, 
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Fetches every User through the unit of work's generic restoreAll and copies the Persistent[]
     * into a new User[]. A plain array cast would fail if the returned array's runtime type is
     * Persistent[], while arraycopy checks each element and throws ArrayStoreException for a
     * non-User. Unlike the other list lookups, this result is not sorted here.
     */
    public User[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        Persistent[] allUsers = scope.restoreAll(User.class);
        
        User[] result = new User[allUsers.length];
        System.arraycopy(allUsers, 0, result, 0, allUsers.length);
        
        return result;
    }
    
    /**
     * Primary-key lookup in the current unit of work; getSystemUser and getGuestUser both go
     * through this method.
     */
    public User restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(User.class, id);
    }
    
    public User restoreForName(String username) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreForName",
                    new Class[] { String.class },
                    username);

        // The delegate result is cast straight to User, so what comes back when no user matches is
        // decided by the User-side restoreForName.
        return (User) scope.executeDelegate(delegate);
    }
    
    public User restoreForNameAndRealm(String username, AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreForNameAndRealm",
                    new Class[] { String.class, AuthenticationRealm.class },
                    username,
                    realm);

        return (User) scope.executeDelegate(delegate);
    }
    
    public User restoreForNameAndRealm(String username, String realmName) throws PersistenceException {
        AuthenticationRealm realm = AuthenticationRealmFactory.getInstance().restore(realmName);
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreForNameAndRealm",
                    new Class[] { String.class, AuthenticationRealm.class },
                    username,
                    realm);

        return (User) scope.executeDelegate(delegate);
    }
    
    public User restoreForCaseName(String username) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreForCaseName",
                    new Class[] { String.class },
                    username);

        return (User) scope.executeDelegate(delegate);
    }
    
    public User restoreForCaseNameAndRealm(String username, AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreForCaseNameAndRealm",
                    new Class[] { String.class, AuthenticationRealm.class },
                    username,
                    realm);

        return (User) scope.executeDelegate(delegate);
    }
    
    public User[] restoreAllForNames(String[] usernames) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForNames",
                    new Class[] { String[].class },
                    new Object[] { usernames });

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public User[] restoreAllForNamesAndRealm(String[] usernames, AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForNamesAndRealm",
                    new Class[] { String[].class, AuthenticationRealm.class },
                    usernames,
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public User[] restoreAllForNamesAndRealm(String[] usernames, String realmName) throws PersistenceException {
        AuthenticationRealm realm = AuthenticationRealmFactory.getInstance().restore(realmName);
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForNamesAndRealm",
                    new Class[] { String[].class, AuthenticationRealm.class },
                    usernames,
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Allows for a case sensitive search for a list of names.
     */
    public User[] restoreAllForCaseNames(String[] usernames) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForCaseNames",
                    new Class[] { String[].class },
                    new Object[] { usernames });

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Allows for a case sensitive search for a list of names in a realm.
     */
    public User[] restoreAllForCaseNamesAndRealm(String[] usernames, AuthenticationRealm realm) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForCaseNamesAndRealm",
                    new Class[] { String[].class, AuthenticationRealm.class },
                    usernames,
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Allows for a case sensitive search for a list of names in a realm.
     */
    public User[] restoreAllForCaseNamesAndRealm(String[] usernames, String realmName) throws PersistenceException {
        AuthenticationRealm realm = AuthenticationRealmFactory.getInstance().restore(realmName);
        if (realm == null) {
            throw new PersistenceException("Realm: " + realmName + " not found.");
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericDelegate(
                    User.class,
                    "restoreAllForCaseNamesAndRealm",
                    new Class[] { String[].class, AuthenticationRealm.class },
                    usernames,
                    realm);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }

    /**
     * Passes the username and repository id unchanged to the User-side
     * restoreAllForChangelogNameAndRepository query and returns the matches sorted by name.
     */
    public User[] restoreAllForChangelogNameAndRepository(String username, Long repoId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericDelegate(
                    User.class, 
                    "restoreAllForChangelogNameAndRepository", 
                    new Class[] { String.class, Long.class }, 
                    username,
                    repoId);

        User[] result = (User[]) scope.executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * The current and new password are handed on unchanged and nothing is returned, so a caller
     * learns of a failed change only through an exception from executeDelegate.
     */
    public void updatePassword(User user, String password, String newPassword) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(
                    User.class,
                    "updatePassword",
                    new Class[] { User.class, String.class, String.class },
                    user,
                    password,
                    newPassword);
        
        scope.executeDelegate(delegate);
    }
    
    /**
     * Unlike updatePassword, takes no current password, only the user and the replacement.
     */
    public void resetPassword(User user, String newPassword) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate =
            new GenericWriteTransactionDelegate(
                    User.class,
                    "resetPassword",
                    new Class[] { User.class, String.class },
                    user,
                    newPassword);
        
        scope.executeDelegate(delegate);
    }
    
    /**
     * @return true if the admin user is configured.
     * @throws PersistenceException 
     */
    public boolean isAdminConfigured() throws PersistenceException{
        // The empty Class array means the User-side check takes no arguments; its result is cast
        // to Boolean and unboxed on return.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericNonPersistentDelegate delegate = 
            new GenericNonPersistentDelegate(
                    User.class, 
                    "isAdminConfigured", 
                    new Class[] { });

        return (Boolean) scope.executeDelegate(delegate);
    }
    
    /**
     * Initializes the admin user's password.
     * @param password The initial admin password
     * @throws PersistenceException
     */
    public void initAdminPassword(String password) throws PersistenceException {
        // Builds the delegate before fetching the unit of work, but like the other writes still
        // needs a current one when executeDelegate runs.
        GenericDelegate del =
            new GenericWriteTransactionDelegate(
                    User.class,
                    "initAdminPassword",
                    new Class[] { String.class },
                    password);

        UnitOfWork.getCurrent().executeDelegate(del);
    }
    
    /**
     * Identifies the user by id only, so the caller need not load the User first.
     */
    public void reactivateUser(Long userId) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate = 
            new GenericWriteTransactionDelegate(
                    User.class, 
                    "reactivateUser", 
                    new Class[] { Long.class }, 
                    userId);
    
        scope.executeDelegate(delegate);
    }
    
    /**
     * Passes the user's id, not the User, to the resetAuthFailures delegate method, so user must
     * be non-null; incrementUserLoginFailures does the same with incrementAuthFailures.
     */
    public void resetUserLoginFailures(User user) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericWriteTransactionDelegate(
                    User.class, 
                    "resetAuthFailures", 
                    new Class[] { Long.class }, 
                    user.getId());
    
        scope.executeDelegate(delegate);
    }
    
    public void incrementUserLoginFailures(User user) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = 
            new GenericWriteTransactionDelegate(
                    User.class, 
                    "incrementAuthFailures", 
                    new Class[] { Long.class }, 
                    user.getId());
    
        scope.executeDelegate(delegate);
    }
}
