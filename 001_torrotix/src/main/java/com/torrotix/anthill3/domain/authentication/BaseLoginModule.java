package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.distribution.DistributedServerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.RealmAuthenticationLookupContext;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.distributedserver.CurrentDistributedServerNameLookup;
import com.torrotix.commons.util.StringUtil;

import java.security.SecureRandom;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Base for realm login modules. Subclasses implement login() to set succeeded and userName;
 * commit() then resolves the User and adds it to the subject.
 */
public abstract class BaseLoginModule
    implements LoginModule {
    /* general fields */
    private static final Logger log =
        Logger.getLogger(BaseLoginModule.class);

    protected static final String DEFAULT_USER_RESTORE_FAIL_MSG =
        "Error while looking up user.";

    protected static final String DEFAULT_LOGIN_EX_MSG =
        "Error while authorizing user login.";

    protected static final String DEFAULT_LOGIN_REJECT_MSG =
        "Invalid user credentials.";

    protected static final String DEFAULT_LOCKED_OUT_MSG =
        "You have exceeded the number of allowed login attempts. " +
        "Please contact your AnthillPro administrator to log in again.";

    protected final static SecureRandom sr = new SecureRandom();

    /* configuration fields */
    protected Subject subject;
    protected CallbackHandler callbackHandler;

    protected AuthenticationRealm realm;
    protected Callback[] authorizationCallbacks;

    /* login status */
    protected boolean succeeded = false;
    protected boolean commitSucceeded = false;
    protected String userName = null;

    // this attribute allows one to turn off the role evaluation that occurs
    // on user authentication.  this is useful in cases where the roles in the
    // underlying realms are known to not have changed.
    protected boolean evaluateRoles;

    /* login results */
    protected User user;
    protected UserProfile userProfile = null;


    /**
     * Base realm implementation.
     *
     * {@inheritDoc}
     */
    @Override
    public void initialize(Subject inSubject, CallbackHandler inCallbackHandler,
        Map<String, ?> inSharedState, Map<String, ?> inOptions) {

        this.subject = inSubject;
        this.callbackHandler = inCallbackHandler;

        // The option key is the one LoginConfiguration uses. It must be present, because the next
        // lines dereference the realm.
        this.realm = (AuthenticationRealm) inOptions.get("authenticationRealm");
        // Taken from the calling thread's marker, so the marker must be enabled before the login
        // context creates this module.
        this.evaluateRoles = UserEvaluationMarker.isEnabled();
        // A null callback list becomes an empty array, so getUserRoles never passes null.
        this.authorizationCallbacks = ObjectUtils.defaultIfNull(getAuthorizationRealm().getCallbacks(), new Callback[0]);
    }


    protected AuthenticationRealm getRealm() {
        return this.realm;
    }


    protected AuthorizationRealm getAuthorizationRealm() {
        return getRealm().getAuthorizationRealm();
    }


    /**
     * Setter for the evaluateRoles attribute of this <code>BaseLoginModule</code>.  When set to
     * true, the login module will re-evaluate all of the users roles upon a successful login.
     * Will default to the setting found in {@link UserEvaluationMarker}.
     * 
     * @param inFlag if true, always evaluate the users roles upon a successful login.
     */
    public void setEvaluateRoles(boolean inFlag) {
        this.evaluateRoles = inFlag;
    }


    /**
     * Getter for the evaluateRoles attribute of this <code>BaseLoginModule</code>.
     * 
     * @return true if the login module will (re-)evaluate all of the users roles upon
     *         successful login
     */
    public boolean isEvaluateRoles() {
        return this.evaluateRoles;
    }


    @Override
    public abstract boolean login() throws LoginException;


    @Override
    public boolean commit() throws LoginException {
        // getOrCreateUser and the server check may throw. In that case commitSucceeded stays false
        // and abort() only resets succeeded.
        if (succeeded) {
            getOrCreateUser(userName);
            checkUserAuthorizedToAuthenticate();

            commitSucceeded = true;
            // The principal is added only after both checks pass.
            subject.getPrincipals().add(user);
            return true;
        }
        else {
            return false;
        }
    }


    @Override
    public boolean abort() throws LoginException {
        // There are three states: login failed, commit not reached or failed, or fully committed.
        // Only the last needs logout().
        if (succeeded == false) {
            return false;
        }
        else if (succeeded == true && commitSucceeded == false) {
            // login succeeded but overall authentication failed
            succeeded = false;
        }
        else {
            // overall authentication succeeded and commit succeeded, but
            // someone else's commit failed
            logout();
        }
        return true;
    }


    @Override
    public boolean logout() throws LoginException {
        // This removes only the principal this module added, leaving those of other modules.
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        succeeded = false;
        commitSucceeded = false;
        userName = null;
        user = null;
        userProfile = null;

        return true;
    }


    protected void getOrCreateUser(String username)
        throws LoginException {
        UserFactory userFactory;
        try {
            // The IllegalArgumentException thrown here is not caught below, so it propagates as is
            // rather than as a LoginException.
            Validate.notEmpty(username, "usernames can not be empty");
            
            // Lookups and stores run as the system user. The finally block then sets the unit of
            // work user to the user field, whatever the outcome.
            UnitOfWork.getCurrent().setUser(UserFactory.getSystemUser());
            
            userFactory = UserFactory.getInstance();   
            // Realms with case-sensitive names require an exact name match.
            if (realm.getUserCaseSensitive()) {
                user = userFactory.restoreForCaseNameAndRealm(userName, realm);
            }
            else {
                user = userFactory.restoreForNameAndRealm(userName, realm);
            }

            if (user == null) {
                // cannot find user so check if we can create auth realm users
                // if so create
                if (realm.isCreateUsers()) {
                    // The new flag keeps isNew() true, so roles are evaluated and the user is
                    // stored below.
                    user = new User(true, realm);
                    user.setName(username);
                    user.setInactive(false);
                }
                else {
                    throw new LoginException("Unable to create User: " + username);
                }
            }
            else {
                // A matching name in another realm is rejected, so one realm cannot sign in an
                // account owned by another.
                if (!realm.equals(user.getAuthenticationRealm())) {
                    throw new LoginException("Unable to create User. Username is not unique, it exists in another user authentication realm");
                }
                
                // found existing user so check if the authentication realm can activate users or not
                // if not throw exception if the user is inactive
                if (user.isInactive() && !realm.isActivateUsers() && !user.isAdmin()) {
                    // Only non-admins reach this. Inactive admins pass through and are
                    // reactivated.
                    throw new LoginException("User is deactivated in Anthill");
                }
                
                // found user that may log in, so make sure it is active
                userFactory.reactivateUser(user.getId());
            }

            userProfile = user.getUserProfile();

            if (userProfile == null) {
                userProfile = new UserProfile(user);
            }

            // look up user profile data
            setUserAttributes(user, userProfile);

            // get user roles
            if (isEvaluateRoles() || user.isNew()) {
                // New users always get roles. Existing users keep stored roles unless evaluation
                // is on.
                Role[] roleArray = getUserRoles();

                // New roles are stored before they are assigned to the user.
                storeIfNew(roleArray);
                user.setRoles(roleArray);
            }

            // The user is stored before the profile that refers to it.
            storeIfNew(user, userProfile);

            // A single commit covers the user, profile and roles.
            UnitOfWork.getCurrent().commit();
        }
        catch (PersistenceException e) {
            log.debug("Error occurred during Authentication: " + e.getMessage(), e);
            // The partly built user is evicted so it is not flushed with a later commit.
            UnitOfWork.getCurrent().evict(user);
            throw newLoginException(DEFAULT_LOGIN_EX_MSG, e);
        }
        catch (AuthorizationException e) {
            log.debug("Error occurred during Authentication: " + e.getMessage(), e);
            UnitOfWork.getCurrent().evict(user);
            throw newLoginException(DEFAULT_LOGIN_EX_MSG, e);
        }
        finally {
            UnitOfWork.getCurrent().setUser(user);
        }
    }


    protected Role[] getUserRoles()
        throws AuthorizationException {
        Role[] roleArray = getAuthorizationRealm().getUserRoles(user, authorizationCallbacks);
        return roleArray;
    }


    /**
     * Hook for subclasses to copy realm data into the user or profile. The default does nothing.
     */
    protected void setUserAttributes(User user, UserProfile profile) {}


    protected void checkUserAuthorizedToAuthenticate()
        throws LoginException {
        // Without a resolved user, no server restriction is applied.
        if (user == null) {
            return;
        }

        String currentServerName = CurrentDistributedServerNameLookup.getInstance().getName();
        // With no current server name, the server checks are skipped.
        if (StringUtil.isEmpty(currentServerName)) {
            return;
        }

        try {
            DistributedServerFactory factory = DistributedServerFactory.getInstance();
            DistributedServer currentServer = factory.restoreForName(currentServerName);
            // An inactive server rejects everyone, admins included.
            if (!currentServer.isActive()) {
                throw new LoginException("This server is not active.");
            }

            // Admins skip the per-server access permission.
            if (!user.isAdmin()) {
                Authority authority = Authority.getInstance();
                if (!currentServer.isAccessibleByAll() && !authority.hasPermission(currentServer, "access")) {
                    throw new LoginException("User " + user.getName() + " is not allowed access to this server.");
                }
            }
        }
        catch (PersistenceException e) {
            log.error(e, e);
            throw newLoginException(DEFAULT_LOGIN_EX_MSG, e);
        }
    }


    /**
     * Stores happen in argument order, so callers list referenced objects first.
     */
    private void storeIfNew(Persistent... persistents) {
        for (Persistent p : persistents) {
            if (p.isNew()) {
                p.store();
            }
        }
    }


    protected void addToFailedUsers(User user) {
        // Without a lookup context, the failure is only logged.
        RealmAuthenticationLookupContext context = RealmAuthenticationLookupContext.getCurrent();
        if (user != null && context != null) {
            context.addFailedUser(user);
        }
        else {
            log.debug("Unable to add user " + user + " to context");
        }
    }


    protected void addToFailedUsers(String userName) {
        User attemptedUser;

        try {
            // This uses the name lookup regardless of the realm's case-sensitivity setting.
            // Unknown names are ignored.
            attemptedUser = UserFactory.getInstance().restoreForNameAndRealm(userName, realm);
            if (attemptedUser != null) {
                addToFailedUsers(attemptedUser);
            }
        }
        catch (PersistenceException e) {
            // Rethrown unchecked, since callers do not declare PersistenceException.
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
    }


    /**
     * Helper method for generating LoginExceptions with optional root causes.
     * 
     * @param message
     *            Message to pass to LoginException.
     * @param cause
     *            Throwable cause of LoginException (may be null).
     * @return LoginException based on parameters.
     */
    protected LoginException newLoginException(String message, Throwable cause) {
        LoginException e = new LoginException(message);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }
}
