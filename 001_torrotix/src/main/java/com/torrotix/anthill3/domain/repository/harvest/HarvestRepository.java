/*
 * Holds the settings for talking to a Harvest server: broker location, user name, password or
 * password-retrieval script, command-line program location, and the pattern for parsing revision
 * dates. Every setter marks the repository dirty before storing, except setPasswordScript, which
 * does so only when the value changes. toString prints the connection settings with the password
 * masked.
 */
package com.torrotix.anthill3.domain.repository.harvest;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;

public class HarvestRepository extends Repository {

    private static final long serialVersionUID = -627031230672410676L;

    
    public HarvestRepository() {
        super();
    }


    /**
     * Forwards isNew to the base class; the marshaller passes false when rebuilding from XML.
     */
    public HarvestRepository(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * User-specified location of the harvest cmdline programs.
     */
    private String commandLocation = null;
    public void setCommandLocation(String commandLocation) {
        setDirty();
        this.commandLocation = commandLocation;
    }
    public String getCommandLocation() {
        return commandLocation;
    }
    
    
    /**
     * The password to use when communicating w/ the server.
     */
    private String password = null;
    /**
     * Stores the password as given. toString masks it, and the XML importer-exporter writes it as
     * a secure text element.
     */
    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }
    public String getPassword() {
        return password;
    }
    
    
    /**
     * The script to use for password retrieval.
     */
    private String passwordScript = null;
    public void setPasswordScript(String passwordScript) {
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }
    public String getPasswordScript() {
        return passwordScript;
    }
    
    
    /**
     * Location of the harvest server.
     */
    private String broker = null;
    public String getBroker() {
        return broker;
    }
    public void setBroker(String broker) {
        setDirty();
        this.broker = broker;
    }
    
    
    /**
     * The username to use when communicating w/ the server.
     */
    private String username = null;
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        setDirty();
        this.username = username;
    }
    
    
    /**
     * No user e-mail lookup exists for this type, so the result is always null.
     */
    public String getUserEmail(String userName) {
        String result = null;
        return result;
    }

    
    /**
     * Labels pass through unchanged.
     */
    public String sanitizeLabel(String label) {
        return label;
    }
    
    
    public String getTypeName() {
        return "Harvest";
    }
    
    
    /**
     * The format to use when parsing revision dates.
     */
    private String revisionDateFormat = "MM/dd/yy hh:mm:ss a";
    /**
     * Returns the current pattern, which is null if null was last set.
     */
    public String getRevisionDateFormat() {
        return revisionDateFormat;
    }
    /**
     * Replaces the default "MM/dd/yy hh:mm:ss a". Passing null stores null rather than restoring
     * the default.
     */
    public void setRevisionDateFormat(String revisionDateFormat) {
        setDirty();
        this.revisionDateFormat = revisionDateFormat;
    }

    
    /**
     * Masks the password, leaves out the password script and version, and labels commandLocation
     * as commandPath.
     */
    public String toString() {
        return "HarvestRepository [id: " + getId() + 
                                  ", name: " + getName() +
                          ", description: " + getDescription() +
                                 ", broker: " + broker + 
                               ", userName: " + username +
                               ", password: *****" +
                             ", dateFormat: " + revisionDateFormat + 
                            ", commandPath: " + commandLocation + "]";  
    }
}
