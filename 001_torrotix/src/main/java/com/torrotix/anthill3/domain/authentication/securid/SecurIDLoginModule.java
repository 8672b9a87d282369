/*
 * Authenticates a user by checking a user name and passcode through the SecurID session API and,
 * on success, loading the matching stored user. initialize must run first, because it builds the
 * session factory that login uses, from conf/rsa_api.properties under the server's home directory.
 * login asks the callback handler for a name and passcode via getCallbacks, extracts them with
 * getUserName and getPasscode, and opens one session for the check, closing it in a finally block.
 * The userName, user and succeeded fields inherited from BaseLoginModule carry the outcome.
 */
package com.torrotix.anthill3.domain.authentication.securid;

import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.torrotix.anthill3.domain.authentication.BaseLoginModule;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.main.server.AnthillServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

public final class SecurIDLoginModule extends BaseLoginModule implements LoginModule
{
    private static final Logger log = Logger.getLogger(SecurIDLoginModule.class);

    /**
     * Built once in initialize and shared by every login call on this instance; each login opens
     * its own session from it.
     */
    private AuthSessionFactory sessionFactory;


    public SecurIDLoginModule() {
    	super();
    }


    public void initialize(Subject subject, CallbackHandler callback,
    		Map sharedState, Map options) {
    	super.initialize(subject, callback, sharedState, options);
    	log.debug("SecurIDLoginModule.initialize");

		// If the configuration-based factory comes back null, the no-argument factory is used
		// instead. Any exception becomes an unchecked RuntimeException, so initialize fails
		// outright instead of returning normally.
		try {
			//grab the server-side anthill home path
			File anthillHomeFile = AnthillServer.getInstance().getAnthillHome();

			//path to the rsa_api.properties file in our conf directory
			File rsaConfigFile = new File(anthillHomeFile, "conf/rsa_api.properties");
			// getAbsolutePath resolves a relative home directory against the process working
			// directory before the path is handed to the factory.
			String rsaConfigFileString = rsaConfigFile.getAbsolutePath();

			sessionFactory=AuthSessionFactory.getInstance(rsaConfigFileString);
			if(sessionFactory == null) {
				sessionFactory = AuthSessionFactory.getInstance();
			}

		} catch (Exception e ) {
			log.error("Error getting Session factory", e);
			throw new RuntimeException("Error getting Session factory", e);
		}
		log.debug("SecurIDLoginModule.initialize done");
    }


    //--------------------------------------------------------------------------
    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
    	log.debug("SecurIDLoginModule.login");
        // Reset at the start of each call, so a failed attempt never reports the result of an
        // earlier login on the same instance.
        succeeded = false;
        AuthSession session = null;

        // prompt for a username and password
        Callback[] callbacks = getCallbacks();

        // Get the user name
        userName = getUserName(callbacks);
        // Both helpers throw LoginException before any session is opened, so a null name or an
        // empty passcode never reaches the session check.
        String passcode = getPasscode(userName, callbacks);

        try {
            log.debug("call AuthSessionFactory.getInstance()");
            session = sessionFactory.createUserSession();

			log.debug("got apiContext");
            int status = session.check(userName, passcode);
            log.debug("status from AuthSession.check(): " + status);
            // Only ACCESS_OK and the raw codes 2 and 5 count as success; any other status leaves
            // succeeded false, and login returns false without throwing.
            switch(status) {
            // status codes accepted as a successful authentication
              case AuthSession.ACCESS_OK:
              case 2:
              case 5:
            	  // A PersistenceException from restoreForName is rethrown as a LoginException;
            	  // any other exception from the session is only logged, and login then returns
            	  // false.
            	  user = UserFactory.getInstance().restoreForName(userName);
            	  succeeded = true;
                  break;
              default:
                  break;
              }

        } catch(PersistenceException pe) {
        	throw newLoginException(pe.getMessage(), pe);
        } catch (Exception e) {
            log.error("apiContext failed", e);
        } finally {
            // session is still null if createUserSession threw, so close is skipped; an exception
            // while closing is logged and does not change the result.
            if(session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    log.error("apiContext failed", e);
                }
            }
            // Sits in the finally block, so it runs after successful checks as well as failed
            // ones, and before a PersistenceException propagates as a LoginException.
            addToFailedUsers(userName);

        }
        log.debug("SecurIDLoginModule.login done");
        return succeeded;
    }


    //--------------------------------------------------------------------------
    /**
     * Get the callbacks for this login module.
     *
     * @return The callbacks
     */
    private Callback[] getCallbacks()
    throws LoginException
    {
        if(callbackHandler == null) {
            newLoginException("No CallbackHandler Specified", null);
        }
        if(sessionFactory == null) {
            newLoginException("sessionFactory not specified", null);
        }

        // Slot 0 must hold the NameCallback and slot 1 the PasswordCallback, because getUserName
        // and getPasscode cast and read them by these fixed indexes.
        Callback[] callbacks = new Callback[2];

        callbacks[0] = new NameCallback("SecurIDUser: ");
        callbacks[1] = new PasswordCallback("SecurIDPasscode: ", false);

        try {
            // The handler fills in both callbacks; an IOException or an
            // UnsupportedCallbackException is rethrown as a LoginException with the same message.
            callbackHandler.handle(callbacks);
        }
        catch (IOException e) {
            throw newLoginException(e.getMessage(), e);
        }
        catch (UnsupportedCallbackException e) {
            throw newLoginException(e.getMessage(), e);
        }

        return callbacks;
    }


    //--------------------------------------------------------------------------
    /**
     * Get the username.
     * @param callbacks The callbacks.
     * @return The user name.
     */
    private String getUserName(Callback[] callbacks)
    throws LoginException
    {
        // Get the user name
        String userName = ((NameCallback) callbacks[0]).getName();
        // Only a null name aborts here; an empty string is not rejected and goes on to the session
        // check.
        if(userName == null) {
            throw newLoginException("Username not supplied.", null);
        }

        log.debug("\tSecurdID Name\t= " + userName);
        return userName;
    }

    //--------------------------------------------------------------------------
    /**
     * Get the passcode.
     * @param userName The given user name.
     * @param callbacks The callbacks.
     * @return The passcode.
     */
    private String getPasscode(String userName, Callback[] callbacks)
        throws LoginException {
        // Get the passcode
        PasswordCallback passwordCallback = (PasswordCallback) callbacks[1];
        char[] password = passwordCallback.getPassword();
        // The callback's copy is cleared right after it is read; the local array still holds the
        // characters that become the returned String.
        passwordCallback.clearPassword();
        // Null and zero-length passcodes are both rejected, and the exception message includes the
        // user name.
        if(password == null || password.length < 1) {
            throw newLoginException("Authentication Failed: User " + userName + ".  Password not supplied", null);
        }

        String passwd = new String(password);
        // Only a masked placeholder is logged, never the passcode itself.
        log.debug("\tSecurdID \t= ********");

        return passwd;
    }

}
