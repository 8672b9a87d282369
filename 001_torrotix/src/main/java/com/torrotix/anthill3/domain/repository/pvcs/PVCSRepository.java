/*
 * Holds the connection settings for a PVCS repository: command path, credentials, an optional
 * password script, project database and two date formats. setCommandPath and setPassword always
 * mark the object dirty, while setPasswordScript does so only when the value changes. The class
 * also supplies PVCS-specific label cleaning, a fixed type name and a toString that masks the
 * password.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.SynchronizedDateFormat;

public class PVCSRepository
    extends Repository {
    private static final long serialVersionUID = -5186105923922480202L;
    
    
    private String commandPath;
    private String username;
    private String password;
    private String passwordScript;
    private String projectDatabase;
    
    /**
     * Both constructors keep these default patterns, because field initialisers run before either
     * constructor body.
     */
    private SynchronizedDateFormat inDateFormat = SynchronizedDateFormat.getInstance("MM/dd/yyyy:HH:mm:ss");
    private SynchronizedDateFormat outDateFormat = SynchronizedDateFormat.getInstance("dd MMM yyyy HH:mm:ss");
    

    public PVCSRepository() {
        super();
        
        this.commandPath = null;
        this.username = null;
        this.password = null;
        this.passwordScript = null;
        this.projectDatabase = null;
    }

    /**
     * Unlike the no-argument constructor, this one does not assign the string fields; they stay at
     * the Java default of null, which gives the same starting state.
     */
    public PVCSRepository(boolean isNew) {
        super(isNew);
    }
    
    public void setCommandPath(String commandPath) {
        setDirty();
        this.commandPath = commandPath;
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
    
    public void setPasswordScript(String passwordScript) {
    	// ObjectUtil.isEqual guards the update, so setting the same script again leaves the dirty
    	// state untouched.
    	if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
        setDirty();
        this.passwordScript = passwordScript;
    	}
    }
    public String getPasswordScript() {
    	return passwordScript;
    }

    @Override
    public String getUserEmail(String userName) {
        // Returns null for every user name.
        return null;
    }

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * @param username The username to set.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return Returns the projectDatabase.
     */
    public String getProjectDatabase() {
        return projectDatabase;
    }

    /**
     * @param projectDatabase The projectDatabase to set.
     */
    public void setProjectDatabase(String projectDatabase) {
        this.projectDatabase = projectDatabase;
    }

	public SynchronizedDateFormat getInDateFormat() {
		return inDateFormat;
	}

	public String getInDateFormatString() {
		// Returns the pattern text, or null when the format has been set to null. The exporter and
		// marshaller write this string to XML.
		return inDateFormat == null ? null : inDateFormat.toPattern();
	}

	public void setInDateFormat(SynchronizedDateFormat inDateFormat) {
		this.inDateFormat = inDateFormat;
	}

	public SynchronizedDateFormat getOutDateFormat() {
		return outDateFormat;
	}

	public String getOutDateFormatString() {
		return outDateFormat == null ? null : outDateFormat.toPattern();
	}

	public void setOutDateFormat(SynchronizedDateFormat outDateFormat) {
		this.outDateFormat = outDateFormat;
	}
    
    /**
     * Replaces only '+', '-', '*' and '"' with '_' and keeps every other character, including
     * other punctuation. For example, "rel-1.0+fix" becomes "rel_1.0_fix", since '.' is kept. A
     * null label returns null.
     */
    @Override
    public String sanitizeLabel(String label) {
        String result = null;
        
        if (label != null) {
            char[] labelChars = label.toCharArray();
            
            // replace invalid characters with a '_'
            for (int i = 0; i < labelChars.length; i++) {
                char labelChar = labelChars[i];

                if (!Character.isLetterOrDigit(labelChar)) {
                    if (labelChar == '+' || labelChar == '-' || labelChar == '*' || labelChar == '"') {
                        labelChars[i] = '_';
                    }
                }
            }
            
            result = String.valueOf(labelChars);
        }
        
        return(result);
    }
    
    @Override
    public String getTypeName() {
        return "PVCS";
    }

    @Override
    public String toString() {
        // The password is printed as asterisks, so the stored value never appears in this text.
        return "PVCSRepositoryConfig [\n  id: " + getId()
            + "\n  ver: " + getVer()
            + "\n  desc: " + getDescription()
            + "\n  name: " + getName()
            + "\n  username: " + username
            + "\n, password: *****"
            + "\n  projectDatabase: " + projectDatabase
            + "\n  inDateFormat: " + (inDateFormat == null ? "null" : inDateFormat.toPattern())
            + "\n  outDateFormat: " + (outDateFormat == null ? "null" : outDateFormat.toPattern())
            + "\n  projectDatabase: " + projectDatabase
            + "\n  commandPath: " + commandPath
            + "\n]";
    }
}
