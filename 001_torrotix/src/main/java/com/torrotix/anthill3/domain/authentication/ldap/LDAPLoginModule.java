/*
 * Authenticates a user against an LDAP directory as a login module and copies the user's directory
 * attributes into the local profile. login gathers the name and password, plus any authorization
 * callbacks, in one handler call, checks the realm's filters, then calls isUserAuthentic. That
 * method opens a manager context, finds the user's DN from a pattern or a search, and binds as
 * that DN to read attributes into fields. The manager context stays open in the context field so
 * getUserRoles can pass it to an LDAP authorization realm, until commit, abort, logout or
 * copyUserFromLdap closes it through cleanup. A second isUserAuthentic call fails while that
 * context is still open.
 */
package com.torrotix.anthill3.domain.authentication.ldap;

import com.torrotix.anthill3.domain.authentication.BaseLoginModule;
import com.torrotix.anthill3.domain.authorization.AuthorizationRealm;
import com.torrotix.anthill3.domain.authorization.ldap.LDAPAuthorizationRealm;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.commons.util.StringUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The LoginModule that will authenticate via LDAP.
 *
 */
public class LDAPLoginModule
extends BaseLoginModule {

    private static final Logger log = Logger.getLogger(LDAPLoginModule.class);

    /**
     * Authentication type set for every context opened with a non-empty DN.
     */
    private static final String LDAP_AUTH_TYPE = "simple";
    /**
     * Referral setting applied to every context, so the provider chases referrals instead of
     * reporting them.
     */
    private static final String REFERRAL_FOLLOW = "follow";

    /**
     * Filled by login, set to an empty string by the second constructor and cleared by logout;
     * isUserAuthentic binds with it unless copyOnly is true.
     */
    private String password = null;
    /**
     * This and the next five fields are overwritten by each readAttributesFromLdap call, with null
     * for a missing attribute; setUserAttributes copies them only into profile fields that are
     * still null.
     */
    private String firstName = null;
    private String lastName = null;
    private String email = null;
    private String yahooIm;
    private String xmppIm;
    private String msnIm;

    /**
     * Manager connection opened by isUserAuthentic and left open afterwards; non-null means
     * cleanup has not yet run since the last attempt.
     */
    private InitialDirContext context = null;
    /**
     * DN resolved by the last isUserAuthentic call; getAttribute reads attributes of this entry
     * and getUserRoles passes it to the authorization realm.
     */
    private String userDN = null;



    /**
     * Constructor
     */
    public LDAPLoginModule() {
    }


    /**
     * Constructor
     */
    public LDAPLoginModule(String userName, LDAPAuthenticationRealm realm) {
        this.userName = userName;
        this.realm = realm;
        // An empty password is accepted here because copyUserFromLdap uses copyOnly, which skips
        // the empty-password check.
        this.password = "";
    }
    
    
    /**
     * Looks the user up in LDAP and gets or creates the matching local user
     * 
     * @throws LoginException
     */
    public User copyUserFromLdap() throws LoginException {
        try {
            // With copyOnly set, the user's password is never used; attributes are read through
            // the manager context.
            boolean existsInLdap = isUserAuthentic(true);
            
            if (!existsInLdap) {
                // A user the directory does not have surfaces as an unchecked exception, not as a
                // LoginException.
                throw new IllegalStateException("User " + userName + " could not be found in ldap");
            }
    
            // The return value is ignored; the method returns the inherited user field as it
            // stands afterwards.
            getOrCreateUser(userName);
        }
        finally {
            // Closing the context in finally lets a later isUserAuthentic call open a new one even
            // when this lookup failed.
            cleanup();
        }
    
        return user;
    }
    

    /* 
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#abort()
     */
    @Override
    public boolean abort()
    throws LoginException {
        try {
            // cleanup runs only after the superclass call returns or throws, so the manager
            // context stays open for the whole of that call.
            return super.abort();
        }
        finally {
            cleanup();
        }
    }


    /* 
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#commit()
     */
    @Override
    public boolean commit()
    throws LoginException {
        try {
            // As in abort, the context is closed after the superclass work, whether it succeeds or
            // throws.
            return super.commit();
        }
        finally {
            cleanup();
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#login()
    */
    @Override
    public boolean login()
    throws LoginException {
        
        // Name and password callbacks come first and any authorization callbacks are appended, so
        // a single handle call answers all of them.
        List<Callback> callbackList = new ArrayList<Callback>();

        // Get username and password
        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        
        callbackList.add(nameCallback);
        callbackList.add(passwordCallback);
        if (authorizationCallbacks != null) {
            Collections.addAll(callbackList, authorizationCallbacks);
        }
        
        try {
            callbackHandler.handle(
                    callbackList.toArray(new Callback[0]));

            userName = nameCallback.getName();

            if (StringUtils.isBlank(userName)) {
                // A blank name returns false before addToFailedUsers, so it is not recorded as a
                // failed user.
                return false;
            }

            if (!getRealm().isAllowed(userName)) {
                // A name rejected by the realm's filters throws instead of returning false, and is
                // also not recorded as failed.
                throw new LoginException("Username not allowed by " + getRealm().getName() + " filters");
            }

            char[] charPassword = passwordCallback.getPassword();
            if (charPassword == null) {
                // A null password becomes empty, which makes the check below skip isUserAuthentic.
                charPassword = new char[0];
            }

            password = new String(charPassword);
        }
        catch (IOException ioe) {
            throw newLoginException("Error while authorizing user login.", ioe);
        }
        catch (UnsupportedCallbackException uce) {
            throw newLoginException("Error while authorizing user login.", uce);
        }

        // With an empty password, isUserAuthentic is not called and succeeded keeps its existing
        // value.
        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
            // A refused bind makes isUserAuthentic return false; other directory errors throw a
            // LoginException.
            succeeded = isUserAuthentic(false);
        }
        
        if (!succeeded) {
            // Both a refused bind and a skipped check lead here, with the name as entered.
            addToFailedUsers(userName);
        }

        return succeeded;
    }

    
    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#logout()
     */
    @Override
    public boolean logout() throws LoginException {
        // The context is closed before userDN and password are cleared and the superclass logs
        // out.
        cleanup();

        userDN = null;
        password = null;

        return super.logout();
    }


    /**
     * Safe to call repeatedly; close errors are only logged, and the field is nulled in every case
     * so the next isUserAuthentic can open a new context.
     */
    protected void cleanup() {
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
                log.warn("Exception during ldap disconnect for authentication", e);
            }
            context = null;
        }
    }


    /**
     * 
     * @param copyOnly if true, only look the user up without binding with the user's password
     * @return true if the user is authentic
     * @throws LoginException
     */
    protected boolean isUserAuthentic(boolean copyOnly)
    throws LoginException {
        boolean isUserAuthentic = false;

        // Only a binding attempt needs a password; copy-only lookups pass with an empty one.
        if (StringUtil.isEmpty(password) && !copyOnly) {
            throw newLoginException("Can not use empty password with LDAP", null);
        }


        try {
            // Guards the single context field, which would otherwise be overwritten while still
            // open.
            if (context != null) {
                throw new IllegalStateException("LDAP context is already open, can not open again");
            }

            LDAPAuthenticationRealm ldap = getRealm();
        
            try {
                // initialize the ldap context using the default manager dn/password
                context = createLdapContext(ldap);
            }
            catch (NamingException e) {
                throw newLoginException("Error while authorizing user login.", e);
            }

            // if we are doing a DN login, just bind as dn
            if (ldap.getUserPattern() != null && ldap.getUserPattern().length() > 0) {
                // The user pattern is a MessageFormat with the name as argument 0; for example
                // "uid={0},ou=people" with user "jdoe" gives the DN "uid=jdoe,ou=people".
                MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());

                userDN = dnFormat.format(new String[] {userName});
                log.debug("User DN: " + userDN);

                // In copy-only mode, the list call in readAttributesFromLdap makes a missing entry
                // throw, so reaching the flag below means the entry exists.
                if (copyOnly) {
                    // Attributes are read through the manager context, without the user's password.
                    readAttributesFromLdap(context, ldap);
                }
                else {
                    // A refused bind throws AuthenticationException here, which the outer catch
                    // turns into a false result; the bind context is closed once the attributes
                    // are copied into fields.
                    InitialDirContext bindContext = createLdapContext(ldap, userDN, password);
                    try {
                        readAttributesFromLdap(bindContext, ldap);
                    }
                    finally {
                        bindContext.close();
                    }
                }

                isUserAuthentic = true;
            }
            // search for the user
            else {
                NamingEnumeration<SearchResult> results = null;
                String search = null;

                try {
                    // The search filter is also a MessageFormat; for example "(uid={0})" with user
                    // "a*b" becomes "(uid=a\2ab)", because the name is escaped first.
                    MessageFormat searchFormat = new MessageFormat(ldap.getUserSearch());

                    // Here is where we search for the user's DN
                    search = searchFormat.format(new String[] {escapeFilterValue(userName)});
                    SearchControls controls = new SearchControls();

                    // Subtree scope searches the whole tree below the user base, one-level scope
                    // only its direct children.
                    if (ldap.getUserSearchSubtree()) {
                        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    }
                    else {
                        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                    }

                    // The search runs through the manager context, not as the user.
                    results = context.search(ldap.getUserBase(), search, controls);
                }
                catch (NamingException e) {
                    log.error(
                        "Error occurred while performing user search."
                            + " User Base is: " + ldap.getUserBase()
                            + ", User Search is: " + ldap.getUserSearch()
                            + ", Username is: " + userName
                            + ", Search is: " + search, e);

                    throw newLoginException("Error while authorizing user login.", e);
                }

                try {
                // With no results the loop below never runs and the method returns false.
                if (!results.hasMore()) {
                    log.error("User entry not found in the search: " + ldap.getUserBase());

                    isUserAuthentic = false;
                }

                // walk through search result and attempt bind as each
                while (!isUserAuthentic && results.hasMore()) {
                    SearchResult result = results.next();

                    String resultName = null;
                    try {
                        resultName = result.getName();

                        // construct full name of the found object
                        NameParser parser = context.getNameParser("");
                        Name contextName = parser.parse(context.getNameInNamespace());
                        Name baseName = parser.parse(ldap.getUserBase());
                        // The result name is a composite name string; taking component 0 removes
                        // composite-name quoting so the LDAP parser sees the plain DN text.
                        Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
                        // For example, with an empty namespace name, base "ou=people" and result
                        // "uid=jdoe", the appended names give userDN "uid=jdoe,ou=people".
                        Name name = contextName.addAll(baseName);
                        name = name.addAll(entryName);

                        userDN = name.toString();
                        log.debug("Result DN: " + userDN);
                    }
                    catch (NamingException e) {
                        log.error("Error occurred while "
                            + "constructing the UserDN on a search result."
                            + " User Base is: " + ldap.getUserBase()
                            + ", Result Name is: " + resultName
                            + ", User DN is: " + userDN, e);

                        throw newLoginException("Error while authorizing user login.", e);
                    }

                    log.debug("Ldap password NOT located, attempting to bind to LDAP!");

                    if (copyOnly) {
                        // Attributes are read through the manager context; setting the flag makes
                        // the continue end the loop.
                        readAttributesFromLdap(context, ldap);
                        isUserAuthentic = true;
                        continue;
                    }

                    // Binds as the found DN with the user's password; a refused bind leaves the
                    // loop through the AuthenticationException catch.
                    InitialDirContext bindContext = createLdapContext(ldap, userDN, password);

                    // Really only need the context for reading attributes, so close it here now that we're
                    // finished with it
                    try {
                        readAttributesFromLdap(bindContext, ldap);
                    }
                    finally {
                        bindContext.close();
                    }

                    // User is now authenticated
                    isUserAuthentic = true;
                }
                }
                finally {
                    try {
                        // The results are closed whatever happened in the loop; a failure to close
                        // is only logged.
                        results.close();
                    }
                    catch (NamingException e) {
                        log.debug("Could not close search results " + e, e);
                    }
                }
            }
        }
        catch (AuthenticationException e) {
            // a failed bind with the user's credentials means the user is not authentic
            isUserAuthentic = false;
        }
        catch (NamingException e) {
            // Directory errors other than a refused bind become a LoginException instead of a
            // false result.
            log.debug("Error occurred during LDAP Authentication: "
                + e.getMessage(), e);

            throw newLoginException("Error while authorizing user login.", e);
        }

        return isUserAuthentic;
    }


    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged, as does every character other than the five below.
        if (value == null) {
            return null;
        }

        // Each special character becomes a backslash and two hex digits, so "a(b)" becomes
        // "a\28b\29"; each character is handled once, so the backslash case cannot escape an
        // earlier escape.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }

        return escaped.toString();
    }


    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#getUserRoles()
     */
    @Override
    protected Role[] getUserRoles()
    throws AuthorizationException {
        Role[] roles;
        
        AuthorizationRealm authorizationRealm = getAuthorizationRealm();
        // Only an LDAP authorization realm receives the manager context and the resolved DN, so
        // roles are looked up while that context is still open; any other realm uses the
        // superclass lookup.
        if (authorizationRealm instanceof LDAPAuthorizationRealm) {
            log.debug("Locating user roles for user " + userDN);
            log.debug("Using ldap realm");
            
            LDAPAuthorizationRealm ldapRealm = (LDAPAuthorizationRealm) authorizationRealm;
            roles = ldapRealm.getUserRoles(context, userDN, userName);
        }
        else {
            roles = super.getUserRoles();
        }
        
        return roles;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.authentication.BaseLoginModule#setUserAttributes(com.torrotix.anthill3.domain.security.User, com.torrotix.anthill3.domain.userprofile.UserProfile)
     */
    @Override
    protected void setUserAttributes(User user, UserProfile profile) {
        // After the superclass sets its values, each LDAP value fills a profile field only when
        // that field is null and the value is non-null, so values already in the profile are kept.
        super.setUserAttributes(user, profile);
        
        if (userProfile.getFirstName() == null) {
            if (firstName != null) {
                userProfile.setFirstName(firstName);
            }
        }
                
        if (userProfile.getLastName() == null) {
            if (lastName != null) {
                userProfile.setLastName(lastName);
            }
        }
                
        if (userProfile.getEmailAddress() == null) {
            if (email != null) {
                userProfile.setEmailAddress(email);
            }
        }

        if (userProfile.getYahooId() == null) {
            if (yahooIm != null) {
                userProfile.setYahooId(yahooIm);
            }
        }
        
        if (userProfile.getJabberId() == null) {
            if (xmppIm != null) {
                userProfile.setJabberId(xmppIm);
            }
        }
        
        if (userProfile.getMsnId() == null) {
            if (msnIm != null) {
                userProfile.setMsnId(msnIm);
            }
        }
    }
    

    /**
     * Initialize the context
     * 
     * @param ldap
     * @throws NamingException
     */
    protected InitialDirContext createLdapContext(LDAPAuthenticationRealm ldap)
    throws NamingException {
        // Manager connection: binds with the realm's connection name and password.
        return createLdapContext(ldap, ldap.getConnectionName(), ldap.getConnectionPwd());
    }
    
    
    /**
     * Create a new context with customized scope
     * 
     * @param ldap
     * @param connectionDN
     * @param password
     * @throws NamingException
     */
    protected InitialDirContext createLdapContext(LDAPAuthenticationRealm ldap, String connectionDN, String password)
    throws NamingException {
        // Each call builds a new environment, so the manager and user contexts differ only in the
        // principal and credentials.
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        
        // Use connection pooling
        env.put("com.sun.jndi.ldap.connect.pool", "true");

        // Configure our directory context environment.
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldap.getContextFactory());
        env.put(Context.PROVIDER_URL, ldap.getUrl());
        
        // set authentication
        if (StringUtils.isNotEmpty(connectionDN)) {
            env.put(Context.SECURITY_PRINCIPAL, connectionDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTH_TYPE);
        }
        
        // follow referral if needed
        env.put(Context.REFERRAL, REFERRAL_FOLLOW);

        InitialDirContext context = null;

        try {
            context = new InitialDirContext(env);
            
            // The list call makes the server check the bind now, so bad credentials throw here
            // instead of on later use.
            if (StringUtils.isNotEmpty(connectionDN)) {
                // list the entry so that a failed bind raises an exception here
                context.list(connectionDN);
            }
            
            return context;
        }
        catch (NamingException e) {
            // A context that was created but failed the check is closed before the error is
            // reported.
            if  (context != null) {
                try {
                    context.close();
                }
                catch (Exception e2) {
                    log.debug("Could not close context while handling exception "
                        + e2, e2);
                }
            }
            
            String msg = "Error occurred while attempting to bind to LDAP."
                + " LDAP URL is: " + ldap.getUrl();
            
            if (StringUtils.isNotEmpty(connectionDN)) {
                msg += ", User Name is: " + connectionDN;
            }
            
            log.error(msg);
            
            // A refused bind stays an AuthenticationException, so that isUserAuthentic answers
            // false and login records the failed user.
            if (e instanceof AuthenticationException) {
                throw e;
            }
            // Other failures are wrapped with the URL and DN in the message and the original as
            // cause.
            throw newNamingException(msg, e);
        }
    }


    /**
     * Collect an attribute of the logged in user. 
     */
    private String getAttribute(InitialDirContext context, String attrName) {
        // Fetches all attributes of userDN on each call and returns the first value of the named
        // one; a null name, a missing attribute or a naming error gives null, and errors are only
        // logged.
        String attrValue = null;
        
        if (attrName != null) {
            try {
                Attributes attrs = context.getAttributes(userDN);
                Attribute atr = attrs.get(attrName);

                if (atr != null) {
                    attrValue = (String) atr.get();
                }
            }
            catch (NamingException e) {
                log.debug("Error retrieved LDAP attribute "
                    + attrName + " - " + e.getMessage());
            }
        }

        return attrValue;
    }


    /**
     * Read attributes from ldap
     * 
     * @param context
     * @param ldap
     * @throws NamingException
     */
    protected void readAttributesFromLdap(InitialDirContext context, LDAPAuthenticationRealm ldap)
    throws NamingException {
        /*
         * Need to perform an operation which will result in exception if 
         * provided credentials are not valid.
         */
        context.list(userDN);
        
        // Each getAttribute call fetches the entry again through the given context; null attribute
        // names in the realm leave the matching fields null.
        firstName = getAttribute(context, ldap.getFirstNameAttribute());
        lastName = getAttribute(context, ldap.getLastNameAttribute());
        email = getAttribute(context, ldap.getEmailAttribute());
        yahooIm = getAttribute(context, ldap.getYahooImAttribute());
        xmppIm = getAttribute(context, ldap.getXmppImAttribute());
        msnIm = getAttribute(context, ldap.getMsnImAttribute());
    }
    
    
    @Override
    protected LDAPAuthenticationRealm getRealm() {
        // The realm is cast on every call, so it must be an LDAPAuthenticationRealm.
        return (LDAPAuthenticationRealm) realm;
    }
    
    
    /**
     * Creates a new NamingException with a causing throwable.
     * 
     * @param message The error message.
     * @param cause The root exception.
     * @return The new exception. 
     */
    protected NamingException newNamingException(String message, Throwable cause) {
        // NamingException has no constructor that takes a cause, so the cause is attached with
        // initCause; a null cause leaves it unset.
        NamingException e = new NamingException(message);
        if (cause != null)  {
            e.initCause(cause);
        }
        
        return e;
    }
}
