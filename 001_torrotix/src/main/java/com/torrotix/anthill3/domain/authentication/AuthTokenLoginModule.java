/*
 * A JAAS login module that authenticates a user from an auth token instead of a password. login
 * asks the callback handler for an Authorization-Token header, a name, a password and the client
 * host in one batch. It takes the token from the header, or from the password when the header
 * gives none and the name is the special one. The token must exist and be unexpired, and its user
 * must exist and be active. On success the user is recorded and the token's last-use is stamped
 * with the host. initialize must run first, since it supplies the callback handler, and role
 * evaluation is switched off.
 */
package com.torrotix.anthill3.domain.authentication;

import com.torrotix.anthill3.domain.authtoken.AuthToken;
import com.torrotix.anthill3.domain.authtoken.AuthTokenFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.services.authtoken.AuthTokenService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuthTokenLoginModule
    extends BaseLoginModule
    implements LoginModule {

    /**
     * A login name that tells login to treat the password as the token value.
     */
    public static final String PASSWORD_IS_AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    private static Logger log = Logger.getLogger(AuthTokenLoginModule.class);

    @Override
    public void initialize(Subject subject,
            CallbackHandler callbackHandler,
            Map<String, ?> sharedState,
            Map<String, ?> options) {
        // These fields are inherited from BaseLoginModule. There is no realm and there are no
        // extra authorization callbacks, and roles are switched off, which pairs with getUserRoles
        // below throwing. sharedState and options are ignored.
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.realm = null;
        this.authorizationCallbacks = new Callback[] {};
        this.evaluateRoles = false;
    }

    /**
     * @see LoginModule#login()
     * @throws LoginException
     */
    @Override
    public boolean login()
    throws LoginException {

        // initialize AuthTokenService before AuthTokenFactory
        AuthTokenService.getInstance();
        AuthTokenFactory tokenFactory = AuthTokenFactory.getInstance();
        UserFactory userFactory = UserFactory.getInstance();

        // All four callbacks go to the handler in one handle call. If the handler cannot serve any
        // of them, it raises UnsupportedCallbackException, which is turned into a LoginException
        // below.
        List<Callback> callbackList = new ArrayList<Callback>();
        HttpHeaderCallback headerCallBack = new HttpHeaderCallback("Authorization-Token");
        callbackList.add(headerCallBack);

        // add in the username, password and client host callbacks
        NameCallback nameCallback = new NameCallback("username: ");
        callbackList.add(nameCallback);

        PasswordCallback passwordCallback = new PasswordCallback("password: ",
            false);
        callbackList.add(passwordCallback);
        
        ClientHostCallback hostNameCallback = new ClientHostCallback();
        callbackList.add(hostNameCallback);
        
        try {
            this.callbackHandler.handle(callbackList.toArray(new Callback[] {}));

            String username = nameCallback.getName();
            String host = hostNameCallback.getHost();
            char[] charPassword = passwordCallback.getPassword();
            // A handler may leave the password unset. Substituting an empty array keeps new String
            // from failing on null, so password is never null.
            if (charPassword == null) {
                charPassword = new char[0];
            }
            String password = new String(charPassword);

            // find the value from the Http Header
            String authTokenValue = null;
            if (headerCallBack != null) {
                authTokenValue = headerCallBack.getHeaderValue();
            }

            // if no authTokenValue and it's our special login name, then the value is the password
            if (StringUtils.isEmpty(authTokenValue)
                    && PASSWORD_IS_AUTH_TOKEN_USERNAME.equals(username)) {
                authTokenValue = password;
            }

            //if we have a value - check it for user and if it is not expired
            if (!StringUtils.isEmpty(authTokenValue)) {

                try {
                    // A missing token or an expired one skips the rest and leaves succeeded
                    // unchanged, so login returns false without throwing.
                    AuthToken token = tokenFactory.restoreForToken(authTokenValue);
                    if (token != null) {
                        if (!token.isExpired()) {

                            User luser = userFactory.restore(token.getUserId());
                            if (luser != null) {
                                if (!luser.isInactive()) {
                                    // update the LoginModule user
                                    this.user = luser;
                                    this.userName = this.user.getName();
                                    // The last-used stamp is recorded only for an active user, and
                                    // the client host is stored with it.
                                    tokenFactory.updateLastUsedForToken(token, host);
                                    
                                }
                                else {
                                    log.warn(String.format("Inactive user %s tried to authenticate with an auth-token",
                                           luser.getName()));
                                }
                            }

                            // For a missing or inactive user, this.user is not assigned here. On a
                            // freshly initialized module this is therefore false.
                            succeeded = (this.user != null);
                        }
                    }
                }
                catch (PersistenceException e) {
                    // Lookup failures in the token or user store become a LoginException, so they
                    // abort the login instead of returning false.
                    throw newLoginException("Error while looking up user.", e);
                }
            }
        }
        catch (IOException ioe) {
            throw newLoginException("Error while authorizing user login.", ioe);
        }
        catch (UnsupportedCallbackException uce) {
            throw newLoginException("Error while authorizing user login.", uce);
        }

        // The result is true only when a valid, unexpired token resolved to an active user. When
        // no token value was supplied at all, the field is returned untouched.
        return this.succeeded;
    }

    /**
     * Deliberately empty: the user is already resolved from the token in login, so nothing is
     * looked up or created by name.
     */
    @Override
    protected void getOrCreateUser(String username) throws LoginException {
    }

    @Override
    protected Role[] getUserRoles() throws AuthorizationException {
        // Reaching this throws an unchecked exception rather than a LoginException.
        throw new UnsupportedOperationException("AuthTokens can not evalute user roles");
    }
}
