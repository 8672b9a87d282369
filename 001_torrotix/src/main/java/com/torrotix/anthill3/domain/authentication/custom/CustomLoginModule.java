/*
 * Wraps a JAAS LoginModule whose class name and options come from a CustomAuthenticationRealm, and
 * adapts its result to BaseLoginModule. initialize loads the configured class, merges the realm's
 * name=value properties over the JAAS options, and hands the wrapped module the same subject and
 * callback handler. login and commit forward to it. commit then takes the single Principal the
 * wrapped module put in the subject, removes it, uses its name as the user name, checks that name
 * against the realm's patterns, and only then calls the base commit. The merged options are kept
 * so that setUserAttributes can fill profile fields from the user.* properties.
 */
package com.torrotix.anthill3.domain.authentication.custom;

import com.torrotix.anthill3.domain.authentication.BaseLoginModule;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.commons.util.StringUtil;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

public class CustomLoginModule extends BaseLoginModule {
    private final static Logger log = Logger.getLogger(CustomLoginModule.class);
    
    /**
     * Set once in initialize; login, commit, abort and logout all forward to it, so initialize
     * must succeed before any of them is called.
     */
    private LoginModule module;
    /**
     * The JAAS options merged with the realm properties; setUserAttributes reads them again.
     */
    private Map<String, Object> options;
    

    /**
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        super.initialize(subject, callbackHandler, sharedState, options);
        
        String loginModuleClassName = getRealm().getLoginModuleClass();
        Class<LoginModule> loginModuleClass;
        
        try {
            // The class is loaded by name and built with its no-argument constructor. Any failure,
            // including a class that is not a LoginModule, is logged and ends initialize with a
            // RuntimeException.
            loginModuleClass = (Class<LoginModule>) Class.forName(loginModuleClassName);
            module = loginModuleClass.newInstance();
        }
        catch (Exception e) {
            log.error("Unable to instantiate the LoginModule: " + loginModuleClassName, e);
            throw new RuntimeException("Unable to instantiate the LoginModule: " + loginModuleClassName);
        }
        
        // create the options map for the custom login module
        this.options = new HashMap<String, Object>();
        // The JAAS options go in first, so a realm property with the same name replaces them.
        this.options.putAll(options);
        String[] properties = getRealm().getPropertyArray();
        if (properties != null) {
            for (String property : properties) {
                try {
                    int index = property.indexOf("=");
                    String propName = property.substring(0, index);
                    String propValue = property.substring(index + 1);
                    this.options.put(propName, propValue);
                }
                catch (Exception e) {
                    log.error("Error setting property for " + loginModuleClassName + ": " + property, e);
                }
            }
        }
        
        // The wrapped module shares this subject, so any Principal it adds in its commit lands
        // where commit below looks for it.
        module.initialize(subject, callbackHandler, sharedState, this.options);
    }

    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    @Override
    public boolean login() throws LoginException {
        boolean result = false;
        try {
            result = module.login();
        }
        catch (LoginException e) {
            // throw the LoginException to the Login System
            throw e;
        }
        catch (Exception e) {
            // squelch other exceptions so the login failure message can be given
            log.debug("Error occurred during login: " + e.getMessage(), e);
            return result;
        }
        finally {
            // Runs on every exit path: a false result, a swallowed error and a rethrown
            // LoginException all record userName as a failed user.
            if (!result) {
                addToFailedUsers(userName);
            }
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
        
        if (isCommitted) {
            // this extracts the user name and stashes it in this class - then removes the principal from the subject
            if (subject.getPrincipals().isEmpty()) {
                throw new LoginException("Custom login module did not set a Principal in the Subject as expected.");
            }
            // Exactly one Principal is accepted; none or several raise a LoginException, and the
            // base commit is not reached.
            if (subject.getPrincipals().size() > 1) {
                throw new LoginException("Custom login module set more than one Principal in the Subject.");
            }

            Principal p = subject.getPrincipals().iterator().next();
            // remove the principal added by the custom login module
            subject.getPrincipals().clear();

            // this is where the username is set
            userName = p.getName();
            // An empty principal name is rejected before the pattern check.
            if (StringUtil.isEmpty(userName)) {
                throw new LoginException("Username can not be empty.");
            }

            // A name that matches no allowed pattern, or matches a blocked one, fails the commit
            // with that name in the message.
            if (!getRealm().isAllowed(userName)) {
                throw new LoginException("Username '" + userName + "' excluded by the authentication " 
                        + "realm.");
            }
            
            // do super commit here because username is set
            return super.commit();
        }
        else {
            // A false commit from the wrapped module returns false without running the base
            // commit.
            return isCommitted;
        }
    }

    @Override
    protected void setUserAttributes(User user, UserProfile profile) {
        super.setUserAttributes(user, profile);
        
        // These values come from realm properties such as user.firstName, as merged in initialize.
        String firstName = (String) options.get("user.firstName");
        String lastName = (String) options.get("user.lastName");
        String email = (String) options.get("user.email");
        String yahooIm = (String) options.get("user.yahooIm");
        String xmppIm = (String) options.get("user.xmppIm");
        String msnIm = (String) options.get("user.msnIm"); 
        
        // Each field is set only when the profile has no value yet and the property exists, so
        // values already in the profile are never overwritten.
        if (userProfile.getFirstName() == null && firstName != null) {
            userProfile.setFirstName(firstName);
        }
        if (userProfile.getLastName() == null && lastName != null) {
            userProfile.setLastName(lastName);
        }
        if (userProfile.getEmailAddress() == null && email != null) {
            userProfile.setEmailAddress(email);
        } 
        if (userProfile.getYahooId() == null && yahooIm != null) {
            userProfile.setYahooId(yahooIm);
        }
        if (userProfile.getJabberId() == null && xmppIm != null) {
            userProfile.setJabberId(xmppIm);
        }
        if (userProfile.getMsnId() == null && msnIm != null) {
            userProfile.setMsnId(msnIm);
        }
    }
    /**
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    @Override
    public boolean abort() throws LoginException {
        // Forwards to the wrapped module alone; no abort logic of the base class is run here.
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
     * @return the realm
     */
    @Override
    protected CustomAuthenticationRealm getRealm() {
        // Narrows the inherited realm to the custom realm type; a realm of any other type fails
        // this cast.
        return (CustomAuthenticationRealm) realm;
    }
}
