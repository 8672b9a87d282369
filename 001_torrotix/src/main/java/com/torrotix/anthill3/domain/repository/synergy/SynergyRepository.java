/*
 * Holds the connection and session settings for a Synergy repository: command path, credentials or
 * a password script, host, role, database path, date format, home and database-info directories,
 * and two session flags. Every setter compares the new value with the current one and calls
 * setDirty only on a real change, so assigning an unchanged value leaves the object clean. Label
 * sanitizing and type naming are the only repository behaviour overridden with logic, and user
 * email lookup is not supported.
 */
package com.torrotix.anthill3.domain.repository.synergy;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Synergy Repository Object
 */
public class SynergyRepository extends Repository {
    /**
     * Synergy Command to run from command line 
     */
    private String commandPath;
     
    /**
     * Synergy username
     */
    private String username;
     
    /**
     * Synergy password
     */
    private String password;
    

    /**
     * Synergy password script. This is the full path to a script that
     * when executed gives information on the command line that gives
     * the Synergy session a password to use.
     */
    private String passwordScript = null;
    
    /**
     * Synergy database path
     */
    private String databasePath;
    
    /**
     * Synergy Role
     */
    private String role;
    
    /**
     * Synergy hostname / ip address
     */
    private String host;
    
    /**
     * Date format used by Synergy
     */
    private String dateFormat = null;
    
    
    /**
     * Path to synergy home directory.
     */
    private String homeDir = null;
    
    
    /**
     * Path to database info directory.
     */
    private String databaseInfoDir = null;
    
    /**
     * Specify if a persistent sesssion(idle sessions) should be kept open 
     * when running synergy commands.
     */
    private boolean maintainSession = false;

    /**
     * use the remote Synergy client.
     */
    private boolean useRemoteClient = false;


    /**
     * Constructor
     */
    public SynergyRepository() {
    }

    /**
     * The isNew flag goes to the superclass. The XML marshaller builds instances with false, and
     * the importer only fills fields when isNew() is true.
     */
    public SynergyRepository(boolean isNew) {
        super(isNew);
    }

    @Override
    public String sanitizeLabel(String label) {
        String result = null;
        if (label != null) {
            result = label.replace('/', '_')
            .replace('\\', '_')
            .replace('\'', '_')
            .replace('\"', '_')
            .replace(':', '_')
            .replace('?', '_')
            .replace('*', '_')
            .replace('@', '_')
            .replace('[', '_')
            .replace(']', '_')
            .replace('-', '_')
            .replace('#', '_');
        }
        return result;
    }
    
    
    @Override
    public String getTypeName() {
        return "Synergy";
    }

    public String getCommandPath() {
        return commandPath;
    }
    
    /**
     * StringUtils.equals is null-safe, so going from null to a value, or from a value to null,
     * counts as a change and marks the object dirty.
     */
    public void setCommandPath(String commandPath) {
        if (!StringUtils.equals(this.commandPath, commandPath)) {
            setDirty();
            this.commandPath = commandPath;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (!StringUtils.equals(this.username, username)) {
            setDirty();
            this.username = username;
        }
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        if (!StringUtils.equals(this.password, password)) {
            setDirty();
            this.password = password;
        }
    }

    public String getPasswordScript() {
        return passwordScript;
    }

    public void setPasswordScript(String passwordScript) {
        // Compares with ObjectUtil.isEqual instead of StringUtils.equals, unlike the other String
        // setters. The dirty flag is still set only on a change.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }

    public String getDatabasePath() {
        return databasePath;
    }

    /**
     * The parameter is named databaseName but is stored as databasePath.
     */
    public void setDatabasePath(String databaseName) {
        if (!StringUtils.equals(this.databasePath, databaseName)) {
            setDirty();
            this.databasePath = databaseName;
        }
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        if (!StringUtils.equals(this.role, role)) {
            setDirty();
            this.role = role;
        }
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        if (!StringUtils.equals(this.host, host)) {
            setDirty();
            this.host = host;
        }
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        if (!StringUtils.equals(this.dateFormat, dateFormat)) {
            setDirty();
            this.dateFormat = dateFormat;
        }
    }

    public String getHomeDir() {
        return homeDir;
    }

    public void setHomeDir(String homeDir) {
        if (!StringUtils.equals(this.homeDir, homeDir)) {
            setDirty();
            this.homeDir = homeDir;
        }
    }

    public String getDatabaseInfoDir() {
        return databaseInfoDir;
    }

    public void setDatabaseInfoDir(String databaseInfoDir) {
        if (!StringUtils.equals(this.databaseInfoDir, databaseInfoDir)) {
            setDirty();
            this.databaseInfoDir = databaseInfoDir;
        }
    }

    public boolean isMaintainSession() {
        return maintainSession;
    }

    public void setMaintainSession(boolean maintainSession) {
        // Primitive booleans are compared directly. Toggling the flag marks the object dirty,
        // while setting the same value does not.
        if (this.maintainSession != maintainSession) {
            setDirty();
            this.maintainSession = maintainSession;
        }
    }

    public boolean isUseRemoteClient() {
        return useRemoteClient;
    }

    public void setUseRemoteClient(boolean useRemoteClient) {
        if (this.useRemoteClient != useRemoteClient) {
            setDirty();
            this.useRemoteClient = useRemoteClient;
        }
    }

    @Override
    public String getUserEmail(String userName) {
        return null;
    }
}
