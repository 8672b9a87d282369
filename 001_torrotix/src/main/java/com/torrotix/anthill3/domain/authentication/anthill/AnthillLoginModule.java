/*
 * Logs a user in through the callback handler: the module asks for a username and password, plus
 * any extra callbacks from the realm's authorization realm, in one handle call. It then checks the
 * credentials with the Authority singleton and sets succeeded, userName or the failed-user record.
 */
package com.torrotix.anthill3.domain.authentication.anthill;

import com.torrotix.anthill3.domain.authentication.BaseLoginModule;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.commons.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

public class AnthillLoginModule extends BaseLoginModule {

    /**
     * Filled on each login from the authorization realm and handled in the same call as the name
     * and password callbacks.
     */
    private Callback[] authorizationCallbacks;
    
    
    
    public boolean login() throws LoginException {
        List callbackList = new ArrayList();
        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        callbackList.add(nameCallback);
        callbackList.add(passwordCallback);
        
        // A null result means no extra callbacks; otherwise they follow the name and password
        // callbacks in the array.
        authorizationCallbacks = getRealm().getAuthorizationRealm().getCallbacks();
        if (authorizationCallbacks != null) {
            Collections.addAll(callbackList, authorizationCallbacks);
        }

        String username;
        String password;
        try {
            callbackHandler.handle((Callback[]) callbackList.toArray(new Callback[0]));

            username = nameCallback.getName();

            char[] charPassword = passwordCallback.getPassword();
            // A handler that never sets the password leaves it null, so it becomes an empty string
            // and fails the emptiness check below.
            if (charPassword == null) {
                charPassword = new char[0];
            }
            password = new String(charPassword);
        }
        catch (IOException ioe) {
            throw newLoginException("Error while authorizing user login", ioe);
        }
        catch (UnsupportedCallbackException uce) {
            throw newLoginException("Error while authorizing user login", uce);
        }

        // Authority is consulted only when both the username and the password are non-empty.
        if (StringUtil.isEmpty(username) == false && StringUtil.isEmpty(password) == false) {
            try {
                user = Authority.getInstance().authenticate(realm, username, password);
            }
            catch (AuthorizationException e) {
                // Only the message of the authorization error is carried into the LoginException.
                throw new LoginException(e.getMessage());
            }
        }
        
        succeeded = (user != null);
        if (succeeded) {
            userName = username;
        }
        else {
            // The username is recorded even when it is null or empty.
            addToFailedUsers(username);
        }
        return succeeded;
    }

    
    protected AnthillAuthenticationRealm getRealm() {
        // Throws ClassCastException if realm is not an AnthillAuthenticationRealm.
        return (AnthillAuthenticationRealm) realm;
    }
}
