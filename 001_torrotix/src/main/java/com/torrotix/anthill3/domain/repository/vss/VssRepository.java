package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;

/**
 * The Vss implementation of a Repository
 */
public class VssRepository extends Repository {

    private static final long serialVersionUID = -627031230672410676L;
    
    private String root = null;
    private String commandPath = null;
    
    private String username = null;
    private String password = null;
    // the password stored as a script
    private String passwordScript = null;
    
    /**
     * Default constructor.
     */
    public VssRepository() {
        super();
    }
    
    /**
     * Ctor - for a new object
     * @param isNew
     */
    public VssRepository(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Setter for command line path
     * @param commandPath
     */
    public void setCommandPath(String commandPath) {
        // Marks the repository dirty even when the value is unchanged.
        setDirty();
        this.commandPath = commandPath;
    }

    /**
     * Getter for hte commandPath property 
     * @return the command path
     */
    public String getCommandPath() {
        return commandPath;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    /**
     * Setter
     * @param passwordScript
     */
    public void setPasswordScript(String passwordScript) {
        // Only a real change of value marks the repository dirty, unlike the other setters.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }
    
    /**
     * get password script
     * @return String
     */
    public String getPasswordScript() {
        return passwordScript;
    }

    /**
     * @return Returns the Vss root "/usr/deadbeef"
     */
    public String getRoot() {
        return root;
    }
    
    /**
     * @param root Set the physical path of the repository (/usr/deadbeef).
     */
    public void setRoot(String root) {
        setDirty(); 
        this.root = root;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        setDirty();
        this.username = username;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.repository.Repository#getUserEmail(java.lang.String)
     */
    public String getUserEmail(String userName) {
        String result = null;
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.repository.Repository#sanitizeLabel(java.lang.String)
     */
    public String sanitizeLabel(String label) {
        // Null input gives null output.
        String result = null;
        
        if (label != null) {
            char[] labelChars = label.toCharArray();
            
            // first pass will replace unacceptable chars with '_'
            for (int i = 0; i < labelChars.length; i++) {
                char labelChar = labelChars[i];
                // Any character other than a letter, digit, '-' or '_' becomes '_'. Example: "rel
                // 1.0" becomes "rel_1_0".
                if (!Character.isLetterOrDigit(labelChar) 
                        && (labelChar != '-') 
                        && (labelChar != '_')) {
                    labelChars[i] = '_';
                }
            }
            
            // second pass determines if first char is accepable
            if (labelChars.length == 0 || !Character.isLetter(labelChars[0])) {
                // Labels that are empty or do not start with a letter get a "v" prefix. Examples:
                // "1.0" becomes "v1_0", and "" becomes "v".
                result = "v" + String.valueOf(labelChars);
            }
            else {
                result = String.valueOf(labelChars);
            }
        }
        
        return result;
    }
    
    /**
     * Returns the type name for this object
     */
    public String getTypeName() {
        return "VSS";
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The password is always shown as asterisks, and the password script is left out entirely.
        return "VssRepository [id: " + getId() + ", name: " + getName() + ", description: "
             + getDescription() + ", svnRoot: " + root + ", userName: " + username
             + ", password: *****" + ", commandPath: " + commandPath + "]";
    }

}
