/*
 * Authenticates a user against Kerberos by wrapping Krb5LoginModule, loaded by class name, with
 * options that make it reload its configuration on each login. login gathers the user name and
 * password through the callback handler and applies the realm's allowed and blocked patterns. It
 * then runs the Kerberos login with the realm's configuration file set as a JVM system property,
 * under a lock shared by all instances. commit forwards to the Kerberos module and, on success,
 * hands over to the base commit with the user name captured in login.
 */
package com.torrotix.anthill3.domain.authentication.krb;

import com.torrotix.anthill3.domain.authentication.BaseLoginModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

public class KerberosLoginModule extends BaseLoginModule {
    private final static Logger log = Logger.getLogger(KerberosLoginModule.class);

    // Kerberos login module class name
    private final static String MODULE_CLASS_NAME = "com.sun.security.auth.module.Krb5LoginModule";

    /**
     * Null until initialize succeeds; login, commit, abort and logout all call it directly.
     */
    private LoginModule module = null;

    /**
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        super.initialize(subject, callbackHandler, sharedState, options);
        
        try {
            // Loaded reflectively by name; if the class is absent from the running JVM, the
            // failure surfaces as a RuntimeException from initialize.
            Class<?> moduleClass = Class.forName(MODULE_CLASS_NAME);
            module = (LoginModule) moduleClass.newInstance();

            // The Kerberos configuration is JVM-wide: the module reloads it at each login, from
            // the file that login() sets for this realm.
            Map<String, Object> moduleOptions = new HashMap<String, Object>(options);
            // The caller's options are copied, not changed; this key is the only one added or
            // overwritten.
            moduleOptions.put("refreshKrb5Config", "true");

            module.initialize(subject, callbackHandler, sharedState, moduleOptions);
        }
        catch (Exception e) {
            log.error("Unable to initialize the LoginModule: " + MODULE_CLASS_NAME, e);
            throw new RuntimeException("Unable to instantiate the LoginModule: " + MODULE_CLASS_NAME);
        }

    }

    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    @Override
    public boolean login() throws LoginException {
        List<Callback> callbackList = new ArrayList<Callback>();

        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        callbackList.add(nameCallback);
        callbackList.add(passwordCallback);

        // Any authorization callbacks held by the base class go through the same handle call,
        // after the name and password.
        if (authorizationCallbacks != null) {
            Collections.addAll(callbackList, authorizationCallbacks);
        }

        char[] charPassword;

        try {
            // A single handle call fills all the callbacks; both I/O errors and unsupported
            // callbacks become a LoginException.
            callbackHandler.handle(callbackList.toArray(new Callback[0]));
            userName = nameCallback.getName();
            charPassword = passwordCallback.getPassword();
            // A handler that supplies no password leaves null, which is replaced here by an empty
            // array.
            if (charPassword == null) {
                charPassword = new char[0];
            }
        }
        catch (IOException ioe) {
            throw newLoginException("Error while authorizing user login.", ioe);
        }
        catch (UnsupportedCallbackException uce) {
            throw newLoginException("Error while authorizing user login.", uce);
        }

        // A blank name, or one rejected by the realm patterns below, returns false without
        // contacting Kerberos and without being recorded as a failed user.
        if (StringUtils.isBlank(userName)) {
            return false;
        }

        if (!getRealm().isAllowed(userName)) {
            return false;
        }

        boolean result = false;
        try {
            // One Kerberos login at a time, so that each runs with its own realm's file.
            synchronized (KerberosLoginModule.class) {
                // Setting the property and logging in happen under the same class-wide lock;
                // without it, another realm's login could change the file between the two steps.
                // Kerberos logins from all realms therefore run one at a time.
                System.setProperty("java.security.krb5.conf", getRealm().getConfFile());
                result = module.login();
            }
        }
        catch (LoginException e) {
            // throw the LoginException to the Login System
            throw e;
        }
        catch (Exception e) {
            // squelch other exceptions so the login failure message can be given
            log.debug("Error occurred during login: " + e.getMessage(), e);
        }

        // Reached after a false result or a swallowed error; a LoginException has already left the
        // method, so it is not recorded here.
        if (!result) {
            addToFailedUsers(userName);
        }

        return result;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    @Override
    public boolean commit() throws LoginException {
        boolean isCommitted = false;

        try {
            isCommitted = module.commit();
        }
        catch (LoginException e) {
            // throw the LoginException to the Login System
            throw e;
        }
        catch (Exception e) {
            log.debug("Error occurred during login commit: " + e.getMessage(), e);
        }

        // Only a successful Kerberos commit leads to the base commit; otherwise false is returned
        // unchanged.
        if (isCommitted) {
            // do super commit here because username is set
            return super.commit();
        }
        else {
            return isCommitted;
        }
    }

    /**
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    @Override
    public boolean abort() throws LoginException {
        // Forwards to the Kerberos module alone; no abort logic of the base class is run here.
        return module.abort();
    }

    /**
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    @Override
    public boolean logout() throws LoginException {
        return module.logout();
    }

    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#getRealm()
     */
    @Override
    protected KerberosAuthenticationRealm getRealm() {
        // Narrows the inherited realm to KerberosAuthenticationRealm, which supplies the conf file
        // and the pattern checks used in login.
        return (KerberosAuthenticationRealm) realm;
    }

}
