/*
 * Stores the connection settings for a TFS repository (command path, server URL, user name,
 * password and TFS version) and supplies the TFS answers for label sanitizing, type name and user
 * email. Each setter marks the repository dirty only when ObjectUtil.isEqual reports a change.
 * setTfsVersion first rejects any version outside the supported list.
 * TfsRepositoryXMLImporterExporter reads and writes these fields under the same names as the
 * constants below.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Arrays;

/**
 * Repository for Team Foundation Server.
 */
public class TfsRepository extends Repository {
    
    private static final long serialVersionUID = 1L;
    
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String COMMAND_PATH = "commandPath";
    public static final String SERVER_URL = "serverUrl";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String TFS_VERSION = "tfs-version";

    /**
     * Must stay in ascending order, because setTfsVersion checks membership with
     * Arrays.binarySearch, which only gives correct answers on a sorted array. These four years
     * sort the same way as strings and as numbers.
     */
    private static final String[] TFS_VERSIONS_SUPPORTED = {
        "2005",
        "2008",
        "2010",
        "2012" };
    
    
    protected String commandPath;
    protected String serverUrl;
    protected String username;
    protected String password;
    protected String tfsVersion;
   
    
    /**
     * default constructor
     */
    public TfsRepository() {
        super();
    }
    
    
    /**
     * isNew goes to Repository; TfsRepositoryXMLImporterExporter checks isNew() to decide whether
     * imported settings are applied.
     */
    protected TfsRepository(boolean isNew) {
        super(isNew);
    }

    /**
     * @see Repository#getUserEmail(String)
     */
    @Override
    public String getUserEmail(String userName) throws RepositoryException {
        // No email lookup is done, and every user name yields null.
        return null;
    }
    
    
    @Override
    public String toString() {
        return "TFS Repository: " + getName();
    }

    
    /**
     * @see Repository#sanitizeLabel(java.lang.String)
     */
    @Override
    public String sanitizeLabel(String label) {
        String result = null;
        
        if (label != null) {
            // Each '@', '#', ' ', '*' and '%' becomes '_', so "Build #12 @ 50%" gives
            // "Build__12___50_". Other characters are kept, and a null label returns null.
            result = label.replace('@', '_').replace('#', '_').replace(' ', '_').replace('*', '_').replace('%', '_');
        }
        
        return result;
    }
    
    
    /**
     * @return the type name
     */
    @Override
    public String getTypeName() {
        return "TFS";
    }


    
    /**
     * @return the commandPath
     */
    public String getCommandPath() {
        return commandPath;
    }

    
    /**
     * @param commandPath the commandPath to set
     */
    public void setCommandPath(String commandPath) {
        if (!ObjectUtil.isEqual(this.commandPath, commandPath)) {
            setDirty();
            
            this.commandPath = commandPath;
        }
    }

    
    /**
     * @return the serverUrl
     */
    public String getServerUrl() {
        return serverUrl;
    }

    
    /**
     * @param serverUrl the serverUrl to set
     */
    public void setServerUrl(String serverUrl) {
        if (!ObjectUtil.isEqual(this.serverUrl, serverUrl)) {
            setDirty();
            
            this.serverUrl = serverUrl;
        }
    }

    
    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    
    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        if (!ObjectUtil.isEqual(this.username, username)) {
            setDirty();
            
            this.username = username;
        }
    }

    
    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    
    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        if (!ObjectUtil.isEqual(this.password, password)) {
            setDirty();
            
            this.password = password;
        }
    }


    /**
     * @return the tfsVersion
     */
    public String getTfsVersion() {
        return this.tfsVersion;
    }
    
    
    /**
     * @param tfsVersion the tfsVersion to set
     */
    public void setTfsVersion(String tfsVersion) {
        // A negative binarySearch result means the value is absent, so "2013" is refused with
        // IllegalArgumentException before any state changes.
        if (Arrays.binarySearch(getTfsVersionsSupported(), tfsVersion) < 0) {
            throw new IllegalArgumentException(tfsVersion + " is not an acceptable TFS version");
        }
        
        if (!ObjectUtil.isEqual(this.tfsVersion, tfsVersion)) {
            setDirty();
            
            this.tfsVersion = tfsVersion;
        }
    }
    
    /**
     * @return An array of supported TfsVersion numbers from oldest to newest.
     */
    public String[] getTfsVersionsSupported() {
        // Returns a copy so callers cannot reorder or alter the static list that setTfsVersion
        // searches.
        String[] copy = new String[TFS_VERSIONS_SUPPORTED.length];
        
        System.arraycopy(TFS_VERSIONS_SUPPORTED, 0, copy, 0, TFS_VERSIONS_SUPPORTED.length);
        
        return copy;
    }
}
