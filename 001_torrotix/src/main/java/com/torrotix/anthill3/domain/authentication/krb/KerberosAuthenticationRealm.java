package com.torrotix.anthill3.domain.authentication.krb;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.LoginConfiguration;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name= "realm")
public class KerberosAuthenticationRealm extends AuthenticationRealm {
    /**
     * Separators for the pattern lists: carriage return, newline, semicolon and comma. A regular
     * expression containing any of these is split into pieces.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";

    private static final long serialVersionUID = 9214094899356869231L;

    // setup the login configuration on class load
    static {
        // Loading this class installs LoginConfiguration as the JVM-wide JAAS configuration.
        Configuration.setConfiguration(new LoginConfiguration());
    }

	/**
	 * Default path of the Kerberos configuration file; KerberosLoginModule copies it into the
	 * java.security.krb5.conf system property.
	 */
	@XMLBasicElement(name = "confFile")
    private String confFile = "/etc/krb5.conf";

	@XMLBasicElement(name = "allowedUserPatterns")
	private String allowedUserPatterns = "";
	
	@XMLBasicElement(name = "blockedUserPatterns")
    private String blockedUserPatterns = "";

    /** 
     * Create the object.
     */
    public KerberosAuthenticationRealm() {
        super();
        
        // Set after super() so these values replace whatever the superclass constructor assigned.
        this.activateUsers = false;
        this.createUsers = false;
    }
    
    /** 
     * Create the object with specified new status.
     */
    public KerberosAuthenticationRealm(boolean isNew) {
        super(isNew);
        
        this.activateUsers = false;
        this.createUsers = false;
    }
    
    @Override
    public String getLoginModule() {
        return KerberosLoginModule.class.getName();
    }
    
    @Override
    public boolean allowsUserManagement() {
        // Unlike the custom realm, user management is allowed here; password management is not.
        return true;
    }
    
    @Override
    public boolean allowsPasswordManagement() {
        return false;
    }
	
	/**
     * @return the allowedUserPatterns
     */
    public String getAllowedUserPatterns() {
        return allowedUserPatterns;
    }

    /**
     * @return the allowedUserPatterns as a string array
     */
    public String[] getAllowedUserPatternArray() {
        // Parsed on every call, so a change to the raw string takes effect on the next check.
        List patterns = extractPatterns(allowedUserPatterns);
        return (String[]) patterns.toArray(new String[patterns.size()]);
    }

    /**
     * @param allowedUserPatterns the allowedUserPatterns to set
     */
    public void setAllowedUserPatterns(String allowedUserPatterns) {
        setDirty(true);
        this.allowedUserPatterns = allowedUserPatterns;
    }

    /**
     * @return the blockedUserPatterns
     */
    public String getBlockedUserPatterns() {
        return blockedUserPatterns;
    }
    
    /**
     * @return the blockedUserPatterns as a string array
     */
    public String[] getBlockedUserPatternArray() {
        List patterns = extractPatterns(blockedUserPatterns);
        return (String[]) patterns.toArray(new String[patterns.size()]);
    }

    /**
     * @param blockedUserPatterns the blockedUserPatterns to set
     */
    public void setBlockedUserPatterns(String blockedUserPatterns) {
        setDirty(true);
        this.blockedUserPatterns = blockedUserPatterns;
    }

    /**
     * Check if the username is allowed by this Authentication Realm.
     * 
     * @param username The username to check.
     * @return boolean true if allowed; false otherwise.
     */
    public boolean isAllowed(String username) {
        // An empty allowed list admits every username. A blocked match then overrides an allowed
        // one. Each pattern must match the whole username: "adm.*" admits "admin", "adm" does not.
        boolean isAllowed = false;
        String[] allowedPatterns = getAllowedUserPatternArray();
        
        
        if (allowedPatterns == null || allowedPatterns.length == 0) {
            isAllowed = true;
        }
        else {
            for (String allowedPattern : allowedPatterns) {
                if (Pattern.matches(allowedPattern, username)) {
                    isAllowed = true;
                    break;
                }
            }
        }
        
        if (isAllowed) {
            // allowed patterns matched - check blocked patterns
            String[] blockedPatterns = getBlockedUserPatternArray();
            if (blockedPatterns != null && blockedPatterns.length > 0) {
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
     * Splits on PATTERN_DELIMITERS, trims each piece and drops blank ones. Example: " a.* ,;\n b "
     * gives ["a.*", "b"]. Null gives an empty list.
     */
    private List extractPatterns(final String rawPatterns) {
        List patternList = new LinkedList();

        if (rawPatterns != null) {
            StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, PATTERN_DELIMITERS);

            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                pattern = StringUtils.trimToNull(pattern);

                if (pattern != null) {
                    patternList.add(pattern);
                }
            }
        }

        return patternList;
    }

    /**
     * Gets the confFile for this kerberos authentication realm.
     * @return the confFile
     */
    public String getConfFile() {
        return confFile;
    }

    /**
     * Sets the confFile for this kerberos authentication realm.
     * @param confFile the confFile to set
     */
    public void setConfFile(String confFile) {
        // Read by KerberosLoginModule at each login, so the new path applies from the next
        // login.
        setDirty(true);
        this.confFile = confFile;
    }

}
