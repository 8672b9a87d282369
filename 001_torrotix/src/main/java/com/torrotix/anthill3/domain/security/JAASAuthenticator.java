/*
 * Authenticates web users through a JAAS LoginContext and enforces failed-login throttling and
 * lockout. authenticateUser takes credentials from its arguments or, when both are null, from an
 * HTTP Basic Authorization header. It runs the login against the "Anthill3" or "SecondStageRealms"
 * configuration, keeps the first User principal that passes the lockout checks, makes it the
 * current UnitOfWork user and resets its failure count. A RealmAuthenticationLookupContext stays
 * bound to the thread for the whole call; on failure, the users it collected have their failure
 * counts raised before the lockout check builds the reject message. authenticateGuest installs the
 * guest user without any credentials.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.authentication.HttpLoginCallbackHandler;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class JAASAuthenticator extends Authenticator 
{
    private static Logger log = Logger.getLogger(JAASAuthenticator.class);
    
    /**
     * The number of login attempts remaining before the users is locked out 
     * once the countdown starts.
     */
    private static final int ATTEMPTS_LEFT_AT_COUNTDOWN_START = 3;
    
    /**
     * Default failure message for an authentication failure
     */
    protected static final String DEFAULT_LOGIN_REJECT_MSG = "Invalid user credentials.";
    
    /**
     * Default failure message for when the user has exceeded the lock out
     * threshold.
     */
    protected static final String DEFAULT_LOCKED_OUT_MSG = "You have exceeded" +
            " the number of allowed login attempts." +
            " Please contact your AnthillPro administrator to log in again.";
    
    /**
     * {@inheritDoc}
     * 
     * @see com.torrotix.anthill3.domain.security.Authenticator#authenticateUser(
     *      javax.servlet.http.HttpServletRequest, java.lang.String, 
     *      java.lang.String)
     */
    public User authenticateUser(HttpServletRequest request, String name, String pass)
        throws AuthorizationException {
        
        // Stays null until a User principal is found; the null check after the loop turns its
        // absence into a LoginException, so the failure path runs.
        User user = null;
        
        RealmAuthenticationLookupContext authTracker = 
            new RealmAuthenticationLookupContext();
        
        // Binding makes this tracker what RealmAuthenticationLookupContext.getCurrent() returns on
        // this thread during login(), so users recorded through it there can be counted as
        // failures below; the finally block unbinds it even when an exception escapes.
        authTracker.bind();
        try {
            
            // Attempt to authenticate from the HTTP "Authorization" header.
            if (request != null && name == null && pass == null) {
                // The header is read only when the caller passed neither name nor password; a
                // missing or empty header leaves both null, and they go to the callback handler as
                // they are.
                String authHeaderValue = request.getHeader("Authorization");
                if (StringUtils.isNotEmpty(authHeaderValue)) {
                    BasicAuthenticationParser basicAuthParser = new BasicAuthenticationParser();
                    basicAuthParser.parseHeaderValue(authHeaderValue);
                    
                    name = basicAuthParser.getName();
                    pass = basicAuthParser.getPassword();
                }
            }
            
            // Boolean.valueOf gives false for a missing parameter or any text other than "true"
            // (ignoring case), so only an explicit true selects the second-stage configuration.
            boolean isSecondaryAuth = request != null
                && Boolean.valueOf(request.getParameter("secondaryAuth")).booleanValue();
            
            // Check if this only attempt to authenticate a user along the secondary stages.
            String contextName = isSecondaryAuth ? "SecondStageRealms" :"Anthill3";
            
            HttpLoginCallbackHandler callbackHandler = 
                new HttpLoginCallbackHandler(request, name, pass);
            LoginContext loginContext = 
                new LoginContext(contextName, callbackHandler);

            // A rejection throws LoginException, handled by the first catch below, which counts
            // failures and may swap the message for a lockout or throttle message.
            loginContext.login();
            Set<Principal> principals = loginContext.getSubject().getPrincipals();
            
            // User principals are checked in turn: one failing the lockout check is skipped, and
            // the loop stops at the first that passes. If every one fails, user still holds the
            // last one checked and the repeated check below rejects it.
            for (Principal principal : principals) {
                if (principal instanceof User) {
                    try {
                        user = (User) principal;
                        //verify the User is not locked out 
                        assertLockoutChecks(user, false);
                    } 
                    catch (AuthorizationException e) {
                        // Skip the principal
                        continue;
                    }
                    break;
                }
            }
            
            if (user == null) {
                throw new LoginException("User Principal not found after login");
            }
            //double check the lockout state
            assertLockoutChecks(user, false);
            
            // Only after the checks pass is the user attached to the current unit of work and its
            // failure count reset.
            UnitOfWork scope = UnitOfWork.getCurrent();
            scope.setUser(user);
            resetFailedAttemptsForUser(user);
            
        } catch (LoginException e) {
            if (StringUtils.isNotEmpty(name)) {
                log.warn("Failed login attempt for user " + name);
                if (log.isDebugEnabled()) {
                    log.debug("Cause of previous warning: " + e, e);
                }
            }
            String msg = e.getMessage();
            // A message containing "all modules ignored" (in any case) means that no module
            // accepted the credentials: they are refused with the default message.
            if (StringUtils.containsIgnoreCase(msg, "all modules ignored")) {
                msg = DEFAULT_LOGIN_REJECT_MSG;
            }
            // Failures are counted before the lockout check, which reloads the user and reads its
            // failed-attempt count to build the message.
            incrementFailedAttemptsForUsers(authTracker);
            // Only the first tracked user in HashSet iteration order is checked. An
            // AuthorizationException thrown here leaves this catch directly, so its lockout or
            // throttle message replaces msg and the sibling AuthorizationException handler does
            // not run.
            User attemptedUser = authTracker.getFirstUser();
                // make sure that the user is not locked out
            if(attemptedUser != null){
                assertLockoutChecks(attemptedUser, true);
            }
            throw new AuthorizationException(msg, e);
        } catch (AuthorizationException e) {
            // Reached when the lockout checks reject a user after a successful JAAS login; the
            // tracked users are counted as failed and the same exception is rethrown.
            incrementFailedAttemptsForUsers(authTracker);
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as a PersistenceRuntimeException from restoring settings or
            // updating failure counts, are wrapped with their own message and leave failure counts
            // untouched.
            throw new AuthorizationException(e.getMessage(), e);
        } finally {
            authTracker.unbind();
        }
        
        return user;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.torrotix.anthill3.domain.security.Authenticator#authenticateGuest()
     */
    public User authenticateGuest() throws AuthorizationException {
        // If loading the guest fails, the PersistenceException is rethrown as
        // AuthorizationException and the current unit of work keeps its user.
        User guest = null;
        try {
            guest = UserFactory.getGuestUser();
        } catch (PersistenceException e) {
            throw new AuthorizationException(e);
        }
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        scope.setUser(guest);
        return guest;
    }
    
    /**
     * Raises the stored failure count once for each distinct non-null tracked user. The first
     * PersistenceException stops the loop and is rethrown unchecked, so later users are not
     * counted.
     */
    private void incrementFailedAttemptsForUsers(RealmAuthenticationLookupContext authTracker) {
        // increment the login failures
        Set<User> failedUsers = authTracker.getFailedUsers();
        if (!failedUsers.isEmpty()) {
            for (User failedUser : failedUsers) {
                if (failedUser != null) {
                    try {
                        UserFactory.getInstance().incrementUserLoginFailures(failedUser);
                    } catch (PersistenceException e) {
                        Log.debug(
                            "Unable to increment User "
                            + failedUser.getName()
                            + "'s" + " authentication failures."
                        );
                        
                        throw new PersistenceRuntimeException(e);
                    }
                }
            }
        }
    }
    
    /**
     * A null user is ignored; a persistence failure is rethrown unchecked, and authenticateUser
     * wraps it as an AuthorizationException.
     */
    private void resetFailedAttemptsForUser(User user) {
        // reset the failed login attempt count
        if (user != null) {
            try {
                UserFactory.getInstance().resetUserLoginFailures(user);
            } catch (PersistenceException e) {
                Log.debug(
                    "Unable to reset User "
                    + user.getName()
                    + "'s" + " authentication failures."
                );
                    
                throw new PersistenceRuntimeException(e);
            }
        }
    }
    
    /**
     * Returns normally unless the user is locked out, is throttled, or failed is true with at most
     * three attempts left. It first reloads the user and restores server settings, so the checks
     * use stored state rather than the passed object.
     */
    private void assertLockoutChecks(User user, boolean failed) 
            throws AuthorizationException {
        
        ServerSettings ss;
        try {
            ss = ServerSettingsFactory.getInstance().restore();
            user = UnitOfWork.getCurrent().reload(user);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e);
        }
        
        
        /*
         * Build out the messages that could go into the returned
         * exception and be displayed for reference by the client.
         */
        String logMsgFmt = "%s has had %d consecutive failed login "
                + "attempts and has been throttled.";
        String logMsg = String.format(logMsgFmt, 
                user.getName(), 
                user.getFailedLoginAttempts());
        
        // defaulted high so the warning messages aren't shown by default
        int remainingAttempts = ATTEMPTS_LEFT_AT_COUNTDOWN_START + 1;
        // With no lockout threshold set, the default of 4 keeps the countdown off. Example: a
        // threshold of 5 and 3 recorded failures give 2 remaining.
        if (ss.getLockoutAttempts() != null) {
            remainingAttempts = ss.getLockoutAttempts() - user.getFailedLoginAttempts();
        }
        
        // Lockout is checked before throttling and always uses the fixed locked-out message.
        if (user.isLockedOut()) {
            throw new AuthorizationException(DEFAULT_LOCKED_OUT_MSG);
        }
        
        // skip additional message if not throttled and insufficient failed attempts
        if (user.isThrottled() || failed && remainingAttempts <= ATTEMPTS_LEFT_AT_COUNTDOWN_START) {
            
            // && binds tighter than ||, so this branch runs for any throttled user, but for an
            // unthrottled one only on a failed attempt with three or fewer remaining.
            String remainingMsgFmt = "You have only %d login "
                    + "attempt%s remaining before being locked out"
                    + " of the system.";
            String remainingMsg = String.format(
                    remainingMsgFmt, 
                    remainingAttempts, 
                    remainingAttempts == 1 ? "" : "s");
            
            StringBuilder rejectMessage = new StringBuilder();
            rejectMessage.append(DEFAULT_LOGIN_REJECT_MSG);
            // The wait is read only for a throttled user: lockout alone may leave it unset.
            if (user.isThrottled()) {
                long waitMin = ss.getThrottleWaitMinutes();
                String waitMsgFmt = "Please wait %d minute%s and try again.";
                String waitMsg = String.format(
                        waitMsgFmt, 
                        waitMin, 
                        waitMin == 1 ? "" : "s");
                rejectMessage.append(" ");
                rejectMessage.append(waitMsg);
            }
            // Example: 2 remaining and a 10-minute wait give "Invalid user credentials. Please
            // wait 10 minutes and try again. You have only 2 login attempts remaining before being
            // locked out of the system." A throttled user with 4 or more remaining gets only the
            // wait sentence.
            if (remainingAttempts <= ATTEMPTS_LEFT_AT_COUNTDOWN_START) {
                rejectMessage.append(" ");
                rejectMessage.append(remainingMsg);
            }
            log.warn(logMsg);
            throw new AuthorizationException(rejectMessage.toString());
        }
    }
}
