/*
 * Holds the settings of an LDAP login realm and uses them to look up users. Fields are saved to
 * XML through their annotations, and each setter marks the realm dirty only when the value really
 * changes. isAllowed screens a username against regex lists that are parsed afresh from delimited
 * strings on every call. queryUserAttributes binds to the directory and finds the user's entry,
 * either by a DN pattern or by a filter search. It then passes each entry to
 * mapAttributesToProfile, which fills only the profile fields that are still null. The password
 * check itself is left to the JAAS module named by getLoginModule.
 */
package com.torrotix.anthill3.domain.authentication.ldap;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.LoginConfiguration;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.EncryptedItemMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * LDAP realm.
 */
@XMLSerializableElement(name="realm")
public class LDAPAuthenticationRealm extends AuthenticationRealm {
    private static Logger log = Logger.getLogger(LDAPAuthenticationRealm.class);
    /**
     * Sent as the authentication type on every bind, including the anonymous bind used when no
     * connection name is set.
     */
    private static final String LDAP_AUTH_TYPE = "simple";
    /**
     * Tells JNDI to chase directory referrals during lookups and searches instead of failing on
     * them.
     */
    private static final String REFERRAL_FOLLOW = "follow";

    /**
     * StringTokenizer treats each of these characters as its own separator, so a stored pattern
     * cannot contain a carriage return, line feed, semicolon or comma.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";
    private static final long serialVersionUID = 3921409435686189992L;
    static {
        Configuration.setConfiguration(new LoginConfiguration());
    }

    /**
     * Goes into INITIAL_CONTEXT_FACTORY; the default is the JNDI LDAP provider bundled with the
     * JDK.
     */
    @XMLBasicElement(name="contextFactory")
    private String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Passed unchanged as PROVIDER_URL when the directory context is opened.
     */
    @XMLBasicElement(name="ldapURL")
    private String url;

    /**
     * When non-empty, the lookup binds as this principal with connectionPwd; when null or empty,
     * it binds anonymously and the password is ignored.
     */
    @XMLBasicElement(name="connectionName")
    private String connectionName;

    /**
     * The item strategy writes this value to the XML in encrypted form instead of plain text.
     */
    @XMLBasicElement(name="connectionPwd", itemStrategy=EncryptedItemMarshallingStrategy.class)
    private String connectionPwd;

    /**
     * MessageFormat pattern whose {0} becomes the username, giving the entry's DN directly; for
     * example uid={0},ou=people with jdoe gives uid=jdoe,ou=people. When it is set, no search is
     * made.
     */
    @XMLBasicElement(name="userPattern")
    private String userPattern;

    /**
     * Root of the filter search; used only when userPattern is empty.
     */
    @XMLBasicElement(name="userBase")
    private String userBase;

    /**
     * True searches the whole tree under userBase; false searches only the entries directly below
     * it.
     */
    @XMLBasicElement(name="userSearchSubtree")
    private boolean userSearchSubtree;

    /**
     * Defaults to false and is exposed through the overridden getUserCaseSensitive.
     */
    @XMLBasicElement(name="userCaseSensitive")
    private boolean userCaseSensitive = false;

    /**
     * MessageFormat filter whose {0} receives the escaped username, for example (uid={0}); read
     * only when userPattern is empty.
     */
    @XMLBasicElement(name="userSearch")
    private String userSearch;

    /**
     * This and the five attribute-name fields after it name LDAP attributes to copy into the user
     * profile; a null name means that profile field is never filled.
     */
    @XMLBasicElement(name="firstNameAttr")
    private String firstNameAttribute;

    @XMLBasicElement(name="lastNameAttr")
    private String lastNameAttribute;

    @XMLBasicElement(name="emailAttr")
    private String emailAttribute;

    @XMLBasicElement(name="yahooImAttr")
    private String yahooImAttribute;

    @XMLBasicElement(name="xmppImAttr")
    private String xmppImAttribute;

    @XMLBasicElement(name="msnImAttr")
    private String msnImAttribute;

    /**
     * Raw delimited regex list; an empty value lets every username through the allow check.
     */
    @XMLBasicElement(name="allowedUserPatterns")
    private String allowedUserPatterns = "";

    /**
     * Raw delimited regex list; an empty value blocks no one.
     */
    @XMLBasicElement(name="blockedUserPatterns")
    private String blockedUserPatterns = "";


    /**
     * Default constructor.
     */
    public LDAPAuthenticationRealm() {
        super();

        // Both constructors switch on the inherited activateUsers and createUsers flags for every
        // LDAP realm.
        this.activateUsers = true;
        this.createUsers = true;
    }


    /**
     * Constructor that marks whether the realm is new.
     */
    public LDAPAuthenticationRealm(boolean isNew) {
        super(isNew);

        this.activateUsers = true;
        this.createUsers = true;
    }


    /**
     * Get the current ldap url.
     * @return
     */
    public String getUrl() {
        return this.url;
    }


    /**
     * Set the current ldap url.
     * @param url
     */
    public void setUrl(String url) {
        // Comparing first means storing an equal value leaves the dirty flag as it was.
        if (!ObjectUtil.isEqual(this.url, url)) {
            setDirty(true);
            this.url = url;
        }
    }


    /**
     * Get the current user pattern.
     * @return
     */
    public String getUserPattern() {
        return this.userPattern;
    }


    /**
     * Set the current user pattern.
     * @param userPattern
     */
    public void setUserPattern(String userPattern) {
        if (!ObjectUtil.isEqual(this.userPattern, userPattern)) {
            setDirty(true);
            this.userPattern = userPattern;
        }
    }


    /**
     * Get the current user base for user search.
     * @return
     */
    public String getUserBase() {
        return this.userBase;
    }


    /**
     * Set the current user base for user search.
     * @param userBase
     */
    public void setUserBase(String userBase) {
        if (!ObjectUtil.isEqual(this.userBase, userBase)) {
            setDirty(true);
            this.userBase = userBase;
        }
    }


    /**
     * Return true if current username is to be matched case sensitively.
     * @return
     */
    @Override
    public boolean getUserCaseSensitive() {
        return this.userCaseSensitive;
    }


    /**
     * Set whether current username is to be matched case sensitively.
     * @param userCaseSensitive
     */
    public void setUserCaseSensitive(boolean userCaseSensitive) {
        // The booleans are boxed for the comparison, so the dirty flag is only set on an actual
        // change.
        if (!ObjectUtil.isEqual(this.userCaseSensitive, userCaseSensitive)) {
            setDirty(true);
            this.userCaseSensitive = userCaseSensitive;
        }
    }


    /**
     * Return true if current user search is subtree.
     * @return
     */
    public boolean getUserSearchSubtree() {
        return this.userSearchSubtree;
    }


    /**
     * Set the current user search subtree.
     * @param userSearchSubtree
     */
    public void setUserSearchSubtree(boolean userSearchSubtree) {
        if (!ObjectUtil.isEqual(this.userSearchSubtree, userSearchSubtree)) {
            setDirty(true);
            this.userSearchSubtree = userSearchSubtree;
        }
    }


    /**
     * Get the current user search filter.
     * @return
     */
    public String getUserSearch() {
        return this.userSearch;
    }


    /**
     * Set the current user search filter.
     * @param userSearch
     */
    public void setUserSearch(String userSearch) {
        if (!ObjectUtil.isEqual(this.userSearch, userSearch)) {
            setDirty(true);
            this.userSearch = userSearch;
        }
    }


    /**
     * Get the current connection name.
     * @return
     */
    public String getConnectionName() {
        return this.connectionName;
    }


    /**
     * Set the current connection name.
     * @param connectionName
     */
    public void setConnectionName(String connectionName) {
        if (!ObjectUtil.isEqual(this.connectionName, connectionName)) {
            setDirty(true);
            this.connectionName = connectionName;
        }
    }


    /**
     * Get the current connection password.
     * @return
     */
    public String getConnectionPwd() {
        return this.connectionPwd;
    }


    /**
     * Set the current connection password.
     * @param connectionPwd
     */
    public void setConnectionPwd(String connectionPwd) {
        if (!ObjectUtil.isEqual(this.connectionPwd, connectionPwd)) {
            setDirty(true);
            this.connectionPwd = connectionPwd;
        }
    }


    /**
     * Get the current context factory class name.
     * @return
     */
    public String getContextFactory() {
        return this.contextFactory;
    }


    /**
     * Set the current context factory class name.
     * @param contextFactory
     */
    public void setContextFactory(String contextFactory) {
        if (!ObjectUtil.isEqual(this.contextFactory, contextFactory)) {
            setDirty(true);
            this.contextFactory = contextFactory;
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.authentication.AuthenticationRealm#getLoginModule()
     */
    @Override
    public String getLoginModule() {
        // The realm holds only configuration; this class name tells the login framework which
        // module runs the actual LDAP check.
        return LDAPLoginModule.class.getName();
    }


    @Override
    public boolean allowsUserManagement() {
        return true;
    }


    @Override
    public boolean allowsPasswordManagement() {
        return false;
    }


    public String getAllowedUserPatterns() {
        return allowedUserPatterns;
    }


    public String[] getAllowedUserPatternArray() {
        // Parsed again on each call, so a change made through the setter takes effect at once.
        List<String> patterns = extractPatterns(allowedUserPatterns);

        return patterns.toArray(new String[0]);
    }


    public void setAllowedUserPatterns(String allowedUserPatterns) {
        if (!ObjectUtil.isEqual(this.allowedUserPatterns, allowedUserPatterns)) {
            setDirty(true);
            this.allowedUserPatterns = allowedUserPatterns;
        }
    }


    public String getBlockedUserPatterns() {
        return blockedUserPatterns;
    }


    public String[] getBlockedUserPatternArray() {
        List<String> patterns = extractPatterns(blockedUserPatterns);

        return patterns.toArray(new String[0]);
    }


    public void setBlockedUserPatterns(String blockedUserPatterns) {
        if (!ObjectUtil.isEqual(this.blockedUserPatterns, blockedUserPatterns)) {
            setDirty(true);
            this.blockedUserPatterns = blockedUserPatterns;
        }
    }


    /**
     * A username must fully match at least one allowed pattern, when any exist, and must match no
     * blocked pattern. For example, with allowed j.* and blocked jsmith, jdoe passes, jsmith is
     * refused and alice is refused. An invalid regex throws from Pattern.matches.
     */
    public boolean isAllowed(String username) {
        boolean isAllowed = false;

        String[] allowedPatterns = getAllowedUserPatternArray();
        // No allowed patterns means every name passes this first stage.
        if ((allowedPatterns == null) || (allowedPatterns.length == 0)) {
            isAllowed = true;
        }
        else {
            for (String allowedPattern : allowedPatterns) {
                // Pattern.matches needs the whole username to match, so j matches j but not jdoe.
                if (Pattern.matches(allowedPattern, username)) {
                    isAllowed = true;
                    break;
                }
            }
        }

        // The blocked list is only consulted for names that passed the allow stage, and a blocked
        // match overrides any allow match.
        if (isAllowed) {
            String[] blockedPatterns = getBlockedUserPatternArray();
            if (blockedPatterns != null && blockedPatterns.length > 0){
                for (String blockedPattern : blockedPatterns) {
                    if (Pattern.matches(blockedPattern, username)) {
                        isAllowed = false;
                        break;
                    }
                }
            }

        }

        return isAllowed;
    }


    /**
     * Extract just the patterns out of the given string.
     * @return
     */
    private List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = new LinkedList<String>();
        if (rawPatterns != null) {
            // Runs of separators yield no empty tokens, so " a.* ;\r\nb.*," gives a.* and b.* once
            // trimmed.
            StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();

                // Drops surrounding whitespace and turns whitespace-only tokens into null, so they
                // are skipped below.
                pattern = StringUtils.trimToNull(pattern);

                if (pattern != null) {
                    patternList.add(pattern);
                }
            }
        }

        return patternList;
    }


    /**
     * Get the ldap attribute for the first name.
     * @return
     */
    public String getFirstNameAttribute() {
        return this.firstNameAttribute;
    }


    /**
     * Set the ldap attribute for the first name.
     * @param firstNameAttribute
     */
    public void setFirstNameAttribute(String firstNameAttribute) {
        if (!ObjectUtil.isEqual(this.firstNameAttribute, firstNameAttribute)) {
            setDirty();
            this.firstNameAttribute = firstNameAttribute;
        }
    }


    /**
     * Get the ldap attribute for the last name.
     * @return
     */
    public String getLastNameAttribute() {
        return this.lastNameAttribute;
    }


    /**
     * Set the ldap attribute for the last name.
     * @param lastNameAttribute
     */
    public void setLastNameAttribute(String lastNameAttribute) {
        if (!ObjectUtil.isEqual(this.lastNameAttribute, lastNameAttribute)) {
            setDirty();
            this.lastNameAttribute = lastNameAttribute;
        }
    }


    /**
     * Get the ldap attribute for the email address.
     * @return
     */
    public String getEmailAttribute() {
        return this.emailAttribute;
    }


    /**
     * Set the ldap attribute for the email address.
     * @param emailAttribute
     */
    public void setEmailAttribute(String emailAttribute) {
        if (!ObjectUtil.isEqual(this.emailAttribute, emailAttribute)) {
            setDirty();
            this.emailAttribute = emailAttribute;
        }
    }


    /**
     * Get the ldap attribute for yahoo instant messenger.
     * @return
     */
    public String getYahooImAttribute() {
        return this.yahooImAttribute;
    }


    /**
     * Set the ldap attribute for yahoo instant messenger.
     * @param yahooImAttribute
     */
    public void setYahooImAttribute(String yahooImAttribute) {
        if (!ObjectUtil.isEqual(this.yahooImAttribute, yahooImAttribute)) {
            setDirty();
            this.yahooImAttribute = yahooImAttribute;
        }
    }


    /**
     * Get the ldap attribute for jabber instant messenger.
     * @return
     */
    public String getXmppImAttribute() {
        return this.xmppImAttribute;
    }


    /**
     * Set the ldap attribute for jabber instant messenger.
     * @param xmppImAttribute
     */
    public void setXmppImAttribute(String xmppImAttribute) {
        if (!ObjectUtil.isEqual(this.xmppImAttribute, xmppImAttribute)) {
            setDirty();
            this.xmppImAttribute = xmppImAttribute;
        }
    }


    /**
     * Get the ldap attribute for msn instant messenger.
     * @return
     */
    public String getMsnImAttribute() {
        return this.msnImAttribute;
    }


    /**
     * Set the ldap attribute for msn instant messenger.
     * @param msnImAttribute
     */
    public void setMsnImAttribute(String msnImAttribute) {
        if (!ObjectUtil.isEqual(this.msnImAttribute, msnImAttribute)) {
            setDirty();
            this.msnImAttribute = msnImAttribute;
        }
    }


    /**
     * Query attributes for the user profile.
     * @param userProfile
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void queryUserAttributes(UserProfile userProfile) throws Exception {
        // Returns without contacting the directory when none of the first name, last name or email
        // attributes is set, even if instant messenger attributes are configured.
        if (StringUtils.isEmpty(getFirstNameAttribute()) &&
            StringUtils.isEmpty(getLastNameAttribute()) &&
            StringUtils.isEmpty(getEmailAttribute())) {
            return;
        }

          // Declared outside the try so the finally block can close whatever context was opened.
          InitialDirContext context = null;

        try {
            User user = userProfile.getUser();

            Hashtable<String, String> env = new Hashtable<String, String>();

            try {
                env.put(Context.INITIAL_CONTEXT_FACTORY, getContextFactory());
                env.put(Context.PROVIDER_URL, getUrl());

                // The principal and credentials are added only for a non-empty connection name;
                // otherwise the bind is anonymous.
                if (getConnectionName() != null && getConnectionName().length() > 0) {
                    env.put(Context.SECURITY_PRINCIPAL, getConnectionName());
                    env.put(Context.SECURITY_CREDENTIALS, getConnectionPwd());
                }
                env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTH_TYPE);

                env.put(Context.REFERRAL, REFERRAL_FOLLOW);

                context = new InitialDirContext(env);
            }
            catch (Exception e) {
                // Wraps the bind failure with the URL and, for a named bind, the connection name,
                // but never the password. These wrappers are not NamingExceptions, so they pass
                // the outer catch unchanged.
                if (getConnectionName() != null && getConnectionName().length() > 0) {
                    throw new Exception("Error occurred while attempting to bind to LDAP as the admin user. " +
                            "LDAP URL is: " + getUrl() + ", User Name is: " +
                            getConnectionName(), e);
                }
                else {
                    throw new Exception("Error occurred while attempting to bind to LDAP as a anonymous user. " +
                            "LDAP URL is: " + getUrl(), e);
                }
            }

            // A configured DN pattern reads the entry directly; otherwise the user is found by
            // filter search.
            if (getUserPattern() != null && getUserPattern().length() > 0) {
                MessageFormat dnFormat = new MessageFormat(getUserPattern());
                // The username is placed into the DN as given, without the filter escaping used
                // for searches.
                String userDN = dnFormat.format(new String[] {user.getName()});

                // Reads the attributes of the single entry at the built DN; a missing entry raises
                // a NamingException, which is handled by the outer catch.
                Attributes attrs = context.getAttributes(userDN);
                mapAttributesToProfile(userProfile, attrs);
            }
            else { // Do a search for the user
                NamingEnumeration<SearchResult> results = null;
                String search = null;
                try {
                    MessageFormat searchFormat = new MessageFormat(getUserSearch());
                    // Escaping keeps filter metacharacters in the username literal; for example
                    // a*b in (uid={0}) becomes (uid=a\2ab).
                    search = searchFormat.format(new String[] {escapeFilterValue(user.getName())});

                    SearchControls controls = new SearchControls();
                    if (getUserSearchSubtree()) {
                        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    }
                    else {
                        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
                    }

                    // The search asks only for the configured profile attributes.
                    List<String> returningAttributes = new LinkedList<String>();
                    for (String attrName : new String[] {getFirstNameAttribute(), getLastNameAttribute(),
                                                         getEmailAttribute(), getYahooImAttribute(),
                                                         getXmppImAttribute(), getMsnImAttribute()}) {
                        if (attrName != null) {
                            returningAttributes.add(attrName);
                        }
                    }
                    // Asking only for the named attributes keeps each search result small.
                    controls.setReturningAttributes(returningAttributes.toArray(new String[0]));

                    // Any failure while building or running the search is rethrown with the base,
                    // filter template, username and final filter for diagnosis.
                    results = context.search(getUserBase(), search, controls);
                }
                catch (Exception e) {
                    throw new Exception("Error occurred while performing user search. " +
                            "User Base is: " + getUserBase() + ", " +
                            "User Search is: " + getUserSearch() + ", " +
                            "Username is: " + user.getName() + ", " +
                            "Search is: " + search, e);
                }

                // Every match is mapped in order; because mapping fills only null fields, the
                // first entry that supplies a value wins.
                while (results.hasMore()) {
                    SearchResult result = results.next();
                    Attributes attrs = result.getAttributes();
                    mapAttributesToProfile(userProfile, attrs);
                }
            }
        }
        catch (NamingException e) {
            // Catches NamingExceptions raised while reading the entry or walking the results, logs
            // them at debug level and rethrows them with the cause attached.
            log.debug("Error occurred during LDAP Authentication: " + e.getMessage(), e);
            throw new Exception("Error occurred during LDAP Authentication: "  + e.getMessage(), e);
        }
        finally {
            // Closes the context on success and on every failure after the bind.
            if (context != null) {
                context.close();
            }
        }
    }


    /**
     * Escape the special characters of an LDAP search filter value.
     * @param value
     * @return
     */
    private static String escapeFilterValue(String value) {
        // Each of the five special filter characters is replaced by a backslash and its two-digit
        // hex code, so a*(b) becomes a\2a\28b\29. Every input character is examined exactly once,
        // so nothing is escaped twice. A null value returns null.
        if (value == null) {
            return null;
        }

        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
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
     * Get the specified attribute value.
     * @param attrs
     * @param attrName
     * @return
     */
    protected String getAttribute(Attributes attrs, String attrName) {
        // Returns the attribute's first value as a String, or null when the name is null, the
        // attribute is absent or reading it fails; a read failure is only logged at debug level.
        String attrValue = null;

        if (attrName != null) {
            try {
                Attribute atr = attrs.get(attrName);
                if (atr != null) {
                    attrValue = (String) atr.get();
                }
            }
            catch (NamingException e) {
                // just into DEBUG.
                log.debug("Error retrieved LDAP attribute " + attrName + " - " + e.getMessage());
            }
        }

        return attrValue;
    }


    /**
     * Map ldap attributes to the user profile.
     * @param userProfile
     * @param attrs
     */
    protected void mapAttributesToProfile(UserProfile userProfile, Attributes attrs) {
        // Copies each configured attribute into its profile field only when that field is still
        // null, so existing profile values are never overwritten.
        String firstName = getAttribute(attrs, getFirstNameAttribute());
        if (userProfile.getFirstName() == null && firstName != null) {
            userProfile.setFirstName(firstName);
        }

        String lastName = getAttribute(attrs, getLastNameAttribute());
        if (userProfile.getLastName() == null && lastName != null) {
            userProfile.setLastName(lastName);
        }

        String email = getAttribute(attrs, getEmailAttribute());
        if (userProfile.getEmailAddress() == null && email != null) {
            userProfile.setEmailAddress(email);
        }

        String yahooIm = getAttribute(attrs, getYahooImAttribute());
        if (userProfile.getYahooId() == null && yahooIm != null) {
            userProfile.setYahooId(yahooIm);
        }

        String xmppIm = getAttribute(attrs, getXmppImAttribute());
        if (userProfile.getJabberId() == null && xmppIm != null) {
            userProfile.setJabberId(xmppIm);
        }

        String msnIm = getAttribute(attrs, getMsnImAttribute());
        if (userProfile.getMsnId() == null && msnIm != null) {
            userProfile.setMsnId(msnIm);
        }
    }
}
