/*
 * Holds the connection and login settings for a StarTeam repository on top of the base Repository:
 * server, port, command path, jar file, username, password or password script, pass file and date
 * format. Each setter calls setDirty before storing its value, except setPasswordScript, which
 * calls it only when the value changes. The marshaller writes these fields by their declared
 * names, so renaming a field affects it. sanitizeLabel turns arbitrary text into a label made of
 * letters, digits, '-' and '_' that starts with a letter.
 */
package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;

public class StarTeamRepository extends Repository {

    private static final long serialVersionUID = -5186105923922480202L;
    
    private String server = null;
    
    /**
     * Port is kept as text; a new instance starts at "49201" until a setter or unmarshal replaces
     * it.
     */
    private String port = "49201";
    
    private String commandPath = null;
    
    private String jarFile = null;

    private String username = null;
    
    private String password = null;
    
    private String passwordScript = null;
    
    private String passFile = null;
    
    private String dateFormat = "MM/dd/yy hh:mm:ss a z";
    
    public StarTeamRepository() {
        super();
    }
    
    public StarTeamRepository(boolean isNew) {
        super(isNew);
    }

    public void setServer(String server) {
        setDirty();
        this.server = server;
    }
    
    public String getServer() {
        return server;
    }

    public void setPort(String port) {
        setDirty();
        this.port = port;
    }
    
    public String getPort() {
        return port;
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
    
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param passwordScript the passwordScript to set
     */
    public void setPasswordScript(String passwordScript) {
        // Comparing first means assigning the same script again does not call setDirty.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }

    /**
     * @return the passwordScript
     */
    public String getPasswordScript() {
        return passwordScript;
    }

    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        setDirty();
        this.username = username;
    }
    
    public String getJarFile() {
        return jarFile;
    }

    public void setJarFile(String jarFile) {
        setDirty();
        this.jarFile = jarFile;
    }
    
    public String getPassFile() {
        return passFile;
    }

    public void setPassFile(String passFile) {
        setDirty();
        this.passFile = passFile;
    }
    
    @Override
    public String getUserEmail(String userName) {
        // No email lookup is done; every user name maps to null.
        return null;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        setDirty();
        this.dateFormat = dateFormat;
    }
    
    @Override
    public String sanitizeLabel(String label) {
        String result = null;
        if (label != null) {
            // Let the unix rules apply...characters must be alphabetic, numeric, or -_
            char[] labelChars = label.toCharArray();
            // Each character that is not a letter, digit, '-' or '_' becomes '_';
            // Character.isLetterOrDigit accepts non-ASCII letters, so those are kept.
            for (int i = 0; i < labelChars.length; i++) {
                char labelChar = labelChars[i];
                if ((!Character.isLetterOrDigit(labelChar)) && (labelChar != '-') &&
                        (labelChar != '_')) {
                    labelChars[i] = '_';
                }
            }
            
            // A label that does not start with a letter gets a "v" prefix: "1.0 beta" becomes
            // "1_0_beta" and then "v1_0_beta". An empty label skips this check and returns "", and
            // a null label returns null.
            if (labelChars.length > 0 && !Character.isLetter(labelChars[0])) {
                // Hopefully this is an edge case, prefix it with a v;
                result = "v" + String.valueOf(labelChars);
            }
            else {
                result = String.valueOf(labelChars);
            }
        }
        
        return result;
    }
    
    @Override
    public String getTypeName() {
        return "StarTeam";
    }
    
    /**
     * Override of toString method.
     */
    @Override
    public String toString() {
        // The password is always shown as asterisks, never as its value.
        return "StarTeamRepositoryConfig ["
                + "\n  id: "
                + getId()
                + "\n  ver: "
                + getVer()
                + "\n  desc: " 
                + getDescription()
                + "\n  name: " 
                + getName()
                + "\n  cvsroot: "
                + server
                + "\n  cvsRsh: "
                + port
                + "\n  username: "
                + username 
                + "\n"
                + ", password: "
                + "*****"
                + "\n  passFile: "
                + passFile
                + "\n  dateFormat: "
                + dateFormat
                + "\n  commandPath: "
                + commandPath
                + "\n]";
    }
}
