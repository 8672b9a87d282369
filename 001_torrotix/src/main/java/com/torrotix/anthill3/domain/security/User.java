package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.notification.NotificationMediumEnum;
import com.torrotix.anthill3.domain.notification.NotificationRecipient;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.userprofile.UserCommunicationInfo;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.domain.userprofile.UserProfileFactory;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashSet;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * A login principal and notification recipient. Each user has a user-specific role named after its
 * realm and name, created on first store.
 */
public class User 
extends AbstractPersistent 
implements Principal, 
           NotificationRecipient,
           LifecycleStoreRestore {
     
    private static final long serialVersionUID = 200476991983119888L;

    // the built in system users
    private static final Long adminId = Long.valueOf(3);
    /**
     * A user counts as one of these built-ins only when both the id and the name match.
     */
    private static final String adminName = "admin";
    
    private static final Long anthillId = Long.valueOf(4);
    private static final String anthillName = "anthill"; 
    
    /**
     * The name of the user
     */
    private String name = null;
    
    /**
     * The password of the user
     */
    private String password = null;
    
    /**
     * Whether this persistent can be deleted
     */
    private boolean deleteable = true;

    /**
     * Whether this user is disabled.
     */
    private boolean inactive = false;

    /**
     * the authentication realm of this user
     */
    private Handle authRealmHandle;
    
    /**
     * At runtime if an authHandle has been assigned dereference and store 
     * authenticationRealm for future use. 
     */
    private AuthenticationRealm authRealm;
    
    /**
     * The time the user last had a failed login attempt.
     */
    private long lastFailedLoginTime = 0;
    
    /**
     * The number of failed login attempts this user has made.
     */
    private int failedLoginCount = 0;
    
    /**
     * The roles the user is associated to
     */
    protected PersistentHashSet<Role> roles = null;

    /**
     * The user-specific role
     */
    protected Role userRole;
    
    /**
     * The user-specific profile
     */
    transient UserProfile userProfile;

    /**
     * Constructor
     * @param isNew boolean new
     */
    public User(boolean isNew) {
        super(isNew);
        
        // Only creating a user needs SECURITY_ADMIN. Restored users (isNew false) skip the check.
        if (isNew) {
            // if the user is new, ensure they can be added
            SystemFunction.assertPermission(SystemFunction.SECURITY_ADMIN);
        }
    }
    
    public User(boolean isNew, AuthenticationRealm authRealm) {
        // Runs the permission check before the realm is attached, so a denied caller never gets a
        // user with a realm.
        this(isNew);
        authRealmHandle = new Handle(authRealm);
        this.authRealm  = authRealm;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name.
     * @param name String
     */
    public void setName(String name) {
        // Marks dirty only on a real change, and keeps the user-specific role's name in step with
        // the new name.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
            
            Role role = getUserRole();
            if (role != null) {
                role.setName(getUserRoleName());
            }
        }
    }
    
    protected String getUserRoleName() {
        // Example: realm id 2 and name "jdoe" give "2.jdoe". With no realm handle,
        // getAuthenticationRealm returns null and this throws NullPointerException.
        return getAuthenticationRealm().getId() + "." + getName();
    }

    /**
     * Get the user's password or null.
     * @return String
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * Sets the password.  This can only be used to set the password for new users.
     * To change an existing user's password, use UserFactory#updatePassword or
     * UserFactory#resetPassword.
     * @param password String
     */
    public void setPassword(String password) {
        // Throws IllegalArgumentException for users that are already stored.
        Validate.isTrue(isNew(), "Passwords may only be set on new users."
                + " Use UserFactory#updatePassword or #resetPassword instead");
        
        setDirty();
        this.password = password;
    }

    /**
     * @return the number of failed login attempts
     */
    public int getFailedLoginAttempts() {
        return failedLoginCount;
    }

    /**
     * @return the time of the last failed login attempt
     */
    public long getLastFailedLoginTime() {
        return lastFailedLoginTime;
    }

    /**
     * Indicate if the user is throttled.
     * 
     * @return a boolean to indicate if the user is throttled.
     */
    public boolean isThrottled() {
        ServerSettings ss = getServerSettings();
        
        // The built-in anthill user is never throttled. Throttling is also off when disabled or
        // when either setting is missing.
        if (isAnthill() 
                || !ss.isThrottleLockoutEnabled()
                || ss.getThrottleAttempts() == null
                || ss.getThrottleWaitMinutes() == null) {
            return false;
        }
    
        // Example: 3 attempts and a 5 minute wait give a 300000 ms window. The user is throttled
        // while the count is at least 3 and the last failure is newer than that. 60L keeps the
        // product in long arithmetic.
        return failedLoginCount >= ss.getThrottleAttempts() 
                && System.currentTimeMillis() - 
                lastFailedLoginTime < ss.getThrottleWaitMinutes() * 60L * 1000L;
    }

    /**
     * Indicate if the user is locked out, i.e. has reached the configured
     * number of lockout attempts.
     * 
     * @return a boolean to indicate if the user is locked out.
     */
    public boolean isLockedOut() {
        ServerSettings ss = getServerSettings();
        
        if (isAnthill() 
                || !ss.isThrottleLockoutEnabled()
                || ss.getLockoutAttempts() == null) {
            return false;
        }
    
        // Unlike throttling, lockout has no time window. It holds as long as the count stays at or
        // above the limit.
        return failedLoginCount >= ss.getLockoutAttempts();
    }    
    
    /**
     * @return boolean deleteable
     */
    public boolean isDeleteable() {
        return deleteable;
    }
    
    /**
     * Init the roleSet
     */
    protected void initRoleArray() {
        // Loaded lazily. A new user has no stored roles, so it starts empty instead of querying.
        if (roles == null) {
            if (isNew()) {
                roles = new PersistentHashSet<Role>();
            }
            else {
                try {
                    Role[] array = 
                            RoleFactory.getInstance().restoreAllForUser(this);
                    
                    roles = new PersistentHashSet<Role>(Arrays.asList(array));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * Check whether the user has the given role
     * @param role
     * @return boolean has role
     */
    public boolean hasRole(Role role) {
        initRoleArray();
        return roles.contains(role);
    }

    /**
     * Add the user to the role
     * @param role
     */
    public void addRole(Role role) {
        initRoleArray();

        // Inactive roles and roles already held are silently skipped. A user-specific role is
        // rejected with IllegalArgumentException only when it would actually be added.
        if (role.isActive() && !roles.contains(role)) {
            Validate.isTrue(!role.isUserRole(), 
                    "User-specific roles may not be assigned or removed");

            setDirty();
            roles.add(role);
        }
    }
   
    /**
     * Add a Set of roles to the User
     * @param roleArray
     */
    public void addRoles(Role[] roleArray) {
        initRoleArray();
        
        for (Role role : roleArray) {
            addRole(role);
        }
    }
    
    /**
     * Sets the roles the the user is now a member of.  This replaces
     * the current set of roles.
     * @param roleArray
     */
    public void setRoles(Role[] roleArray) {
        initRoleArray();
        
        List<Role> roleList = Arrays.asList(roleArray);
        // Compares as sets in both directions, so a different order or duplicates in roleArray do
        // not mark the user dirty.
        boolean dirty = !roles.containsAll(roleList) || !roleList.containsAll(roles);
        if(dirty) {
            // Replaces the contents in place, keeping the same PersistentHashSet instance.
            this.roles.retainAll(roleList);
            this.roles.addAll(roleList);
            setDirty();
        }
    }
    
    /**
     * Remove the user from the role
     * @param role
     */
    public void removeRole(Role role) {
        initRoleArray();
        
        if (roles.contains(role)) {
            // The user-specific role can never be removed. The check runs only for roles the user
            // actually holds.
            Validate.isTrue(!role.isUserRole(),
                    "User-specific roles may not be assigned or removed");
            
            setDirty();
            roles.remove(role);
        }
    }
    
    /**
     * Remove the user from all roles
     */
    public void removeAllRoles() {
        initRoleArray();
        
        // Marks dirty even when there were no roles to clear.
        setDirty();
        roles.clear();
    }
    /**
     * get a Set of roles for the User
     * @return Role[] roles
     */
    public Role[] getRoles() {
        initRoleArray();
        
        // Returns a new array, so changing it does not change the user's roles.
        return roles.toArray(new Role[0]);
    }

    /**
     * Get the user-specific Role
     * 
     * @return the userRole
     */
    public Role getUserRole() {
        // A user without an id has no stored role, so this returns null until the user is stored.
        if (userRole == null && getId() != null) {
            try {
                userRole = RoleFactory.getInstance().restoreUserRole(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return userRole;
    }
    
    /**
     * Get whether the user is suspended or not
     * @return boolean
     */
    public boolean isInactive() {
        return inactive;
    }

    /**
     * Sets whether the user is suspended or not.
     * @param suspended - boolean
     */
    public void setInactive(boolean suspended) {
        if (inactive != suspended) {
            setDirty();
            
            this.inactive = suspended;
        }
    }
    
    public AuthenticationRealm getAuthenticationRealm() {
        // Cached after the first dereference. postStore clears the cache, forcing a fresh lookup.
        if (authRealm == null 
                && authRealmHandle != null) {
            authRealm = (AuthenticationRealm) authRealmHandle.dereference();
        }
            
        return authRealm;
    }
    
    /**
     * @return boolean 
     */
    public boolean isAdmin() {
        // True for both the admin and the anthill built-ins, but only while unmodified and stored.
        // Renaming or dirtying the object drops the status.
        boolean isAdmin = adminId.equals(getId()) 
                && adminName.equals(name);
        
        boolean isSystem = anthillId.equals(getId()) 
                && anthillName.equals(name);
        
        return (isAdmin || isSystem) 
                && !isDirty() && !isNew();
    }

    /**
     * @return boolean 
     */
    public boolean isGuest() {
        // Decided by name alone, with no id check.
        return "guest".equals(getName());
    }
    
    /**
     * @return a boolean to indicate if this is an Anthill user.
     */
    public boolean isAnthill() {
        return anthillId.equals(getId()) 
                && anthillName.equals(name) 
                && !isDirty() 
                && !isNew();
    }

    /**
     * @return String user name
     */
    public String toString() {
        return name;
    }

    public void preStore() {
        // NO-OP
    }

    public void postStore() {
        // clear the cached roles when storing to force a db read next time
        roles = null;
        authRealm = null;
    }
    
    public void postRestore() {
        // NO-OP
    }

    @Override
    public void store() {
        // On first store, the user-specific role is created and stored before the user. Its name
        // needs the realm to be set.
        if (isNew() && getUserRole() == null) {
            userRole = new Role(true);
            userRole.setUserRole(true);
            userRole.setName(getUserRoleName());
            userRole.store();
        }
        
        super.store();
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    public void delete() {
        // Users that are not deleteable are silently left in place, with no error.
        if (isDeleteable()) {
            super.delete();
        }
    }
    
    /**
     * Get the user-specific persistent profile for this user.
     * 
     * @return <tt>UserProfile</tt> for this user.
     */
    public UserProfile getUserProfile() {
        // Cached per instance. The field is transient, so after deserialisation the profile is
        // restored again.
        if (userProfile == null) {
            UserProfileFactory factory = UserProfileFactory.getInstance();
            try {
                userProfile = factory.restoreForUser(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
        
        return userProfile;
    }

    /**
     * Return the user's value for the notification medium given,
     * or null if none is known.
     * @param mediumEnum
     * @return the user's value for the medium, or null
     */
    public String getNotificationMediumValue(
            NotificationMediumEnum mediumEnum) {
        String                        value       = null;
        UserProfile                   userProfile = getUserProfile();
        UserCommunicationInfo         info        = null;
        
        // A missing profile, medium info or user id all give null.
        if (userProfile != null) {
            info = userProfile.getUserCommunicationInfo(mediumEnum);
            if (info != null) {
                value = info.getUserId();
            }
        }
        
        return value;
    }

    
    /**
     * Get the server settings.
     * 
     * @return the server settings.
     */
    private ServerSettings getServerSettings() {
        // Restored on every isThrottled or isLockedOut call, so those checks always see the
        // current settings.
        try {
            ServerSettings ss = 
                ServerSettingsFactory.getInstance().restore();
            
            return ss;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                    "Unable to restore server settings.", e);
        }
    }

}
