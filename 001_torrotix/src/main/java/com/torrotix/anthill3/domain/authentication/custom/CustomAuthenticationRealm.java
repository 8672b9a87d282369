/*
 * Holds the settings of a realm whose logins are handled by CustomLoginModule: the class name of
 * the JAAS login module to wrap, its name=value properties, and two lists of regular expressions
 * that decide which user names may sign in. Each setter flags the realm dirty before storing its
 * value, and the annotated fields are written to and read from XML under the element names given.
 * CustomLoginModule reads the class name and property array when it initializes, and it calls
 * isAllowed on the name it extracts at commit. isAllowed splits the raw pattern text again on each
 * call, so a changed pattern string takes effect at the next check.
 */
package com.torrotix.anthill3.domain.authentication.custom;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.LoginConfiguration;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;

/**
 * The Custom Authentication Realm uses the Custom Login Module, which delegates
 * authentication to a configurable JAAS Login Module class.
 */
@XMLSerializableElement(name= "realm")
public class CustomAuthenticationRealm extends AuthenticationRealm {
    /**
     * Each of CR, LF, semicolon and comma ends a pattern, so a regular expression written here
     * cannot itself contain any of these characters, a comma included.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";

    private static final long serialVersionUID = 9214094899356869231L;

    // setup the login configuration on class load
    static {
        // Runs once, when the class is loaded, and sets the process-wide JAAS Configuration, not
        // one scoped to this realm.
        Configuration.setConfiguration(new LoginConfiguration());
    }

    @XMLBasicElement(name = "loginModule")
	private String loginModuleClass;
	
	@XMLNestedCollectionElement(name = "properties", nestedName = "property",
	        collectionType = String[].class, itemType = String.class)
    private String[] properties;

	@XMLBasicElement(name = "allowedUserPatterns")
	private String allowedUserPatterns = "";
	
	@XMLBasicElement(name = "blockedUserPatterns")
    private String blockedUserPatterns = "";

    /** 
     * Create the object.
     */
    public CustomAuthenticationRealm() {
        super();
        
        // Both constructors switch off the inherited activateUsers and createUsers flags after the
        // base constructor has run.
        this.activateUsers = false;
        this.createUsers = false;
    }
    
    /** 
     * Create the object with specified new status.
     */
    public CustomAuthenticationRealm(boolean isNew) {
        super(isNew);
        
        this.activateUsers = false;
        this.createUsers = false;
    }
    
    @Override
    public String getLoginModule() {
        // Names the wrapper module; the configured loginModuleClass is not returned here but is
        // loaded later by that wrapper.
        return CustomLoginModule.class.getName();
    }
    
    @Override
    public boolean allowsUserManagement() {
        return false;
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
        // Parses the raw text on every call, so the result reflects the current string; an empty
        // or all-blank string yields an empty array.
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
        boolean isAllowed = false;
        String[] allowedPatterns = getAllowedUserPatternArray();
        
        
        // With no allowed patterns every name passes this first stage, so only the blocked list
        // can reject it.
        if (allowedPatterns == null || allowedPatterns.length == 0) {
            isAllowed = true;
        }
        else {
            for (String allowedPattern : allowedPatterns) {
                // Pattern.matches needs the whole name to match: for user dev-ann, dev.* matches
                // but dev does not. The first matching pattern ends the scan.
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
                    // Blocking wins over allowing: with allowed dev.* and blocked dev-temp, the
                    // name dev-temp is rejected while dev-ann still passes.
                    if (Pattern.matches(blockedPattern, username)) {
                        isAllowed = false;
                        break;
                    }
                }
            }
        }

        return isAllowed;
    }
    
    private List extractPatterns(final String rawPatterns) {
        List patternList = new LinkedList();
        
        if (rawPatterns != null) {
            // Example: the text "  admin.* ," then two line breaks then "guest;" gives the tokens
            // "  admin.* " and "guest", trimmed to admin.* and guest. Whitespace-only tokens are
            // dropped, and a null input returns an empty list.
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
     * @return the loginModuleClass
     */
    public String getLoginModuleClass() {
        return loginModuleClass;
    }

	/**
	 * @param loginModuleClass the loginModuleClass to set
	 */
	public void setLoginModuleClass(String loginModuleClass) {
		setDirty(true);
		this.loginModuleClass = loginModuleClass;
	}
	
	public void setPropertyArray(String[] properties) {
        setDirty(true);
        if (properties != null) {
            // Stores a trimmed copy and leaves the caller's array unchanged; a null argument
            // becomes an empty array, so after any call the field is non-null.
            this.properties = properties.clone();
            for (int i = 0; i < properties.length; i++) {
                this.properties[i] = this.properties[i].trim();
            }
        }
        else {
            this.properties = new String[0];
        }
    }


    public String[] getPropertyArray() {
        // Returns a copy so callers cannot alter the stored entries; the result is null only if no
        // array was ever set.
        return (properties == null) ? null : properties.clone();
    }
    
    /**
     * @return String representation of properties. Each property is in name=value format and separated by newline.
     */
    public String getAllProperties() {
        StringBuilder s = new StringBuilder("");
        if (properties != null) {
            for (String property : properties) {
                // Every entry, the last included, is followed by a newline: a=1 and b=2 give a=1,
                // newline, b=2, newline. No properties give an empty string.
                s.append(property).append("\n");
            }
        }
        return s.toString();
    }

}
