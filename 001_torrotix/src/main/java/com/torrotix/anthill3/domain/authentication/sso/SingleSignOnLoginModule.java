/*
 * Logs a user in from a single sign-on request header. login asks the callback handler for the
 * header named by the realm, along with any authorization callbacks, and takes the header value as
 * the user name. A missing header gives a plain false result, an empty header throws, and handler
 * errors become a LoginException.
 */
package com.torrotix.anthill3.domain.authentication.sso;

import com.torrotix.anthill3.domain.authentication.BaseLoginModule;
import com.torrotix.anthill3.domain.authentication.HttpHeaderCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Handler for the single sign on authentication module.
 */
public class SingleSignOnLoginModule extends BaseLoginModule {
    private static final Logger log = Logger.getLogger(SingleSignOnLoginModule.class);

    public SingleSignOnLoginModule() {
        super();
    }


    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }

        List<Callback> callbacks = new ArrayList<Callback>();
        
        // getRealm casts the inherited realm field, so this module must be configured with a
        // SingleSignOnAuthenticationRealm or the cast throws ClassCastException.
        HttpHeaderCallback userCallback
                = new HttpHeaderCallback(getRealm().getUserHeaderName());
        callbacks.add(userCallback);
        
        // The header callback goes first, and any authorization callbacks are appended so that one
        // handler call serves both.
        if (authorizationCallbacks != null) {
            Collections.addAll(callbacks, authorizationCallbacks);
        }
        
        
        try {
            callbackHandler.handle(callbacks.toArray(new Callback[0]));
            String username = userCallback.getHeaderValue();
            
            // A missing header makes login return false without an exception and leaves userName
            // unchanged.
            if (username == null) {
                succeeded = false;
            }
            else {
                // An empty header counts as an error rather than a non-match; this LoginException
                // isn't caught by the handlers below and propagates unchanged.
                if (username.length() == 0) {
                    throw new LoginException(
                            "User header empty found for Single Sign-On Authentication");
                }
                succeeded = true;
                userName = username;
            }
        }
        catch (IOException ioe) {
            throw newLoginException("Error while authorizing user login.", ioe);
        }
        catch (UnsupportedCallbackException uce) {
            throw newLoginException("Error while authorizing user login.", uce);
        }

        return succeeded;
    }


    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#getRealm()
     */
    @Override
    protected SingleSignOnAuthenticationRealm getRealm() {
        // Narrows the inherited realm to the SSO type so login can read the configured header
        // name.
        return (SingleSignOnAuthenticationRealm) realm;
    }
}
