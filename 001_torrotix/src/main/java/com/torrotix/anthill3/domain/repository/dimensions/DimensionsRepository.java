package com.torrotix.anthill3.domain.repository.dimensions;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.EncryptedItemMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name="dimensions-repository-config")
public class DimensionsRepository extends Repository {
    private static final long serialVersionUID = 1L;

    /**
     * These annotation element names are separate from the tag names used by
     * DimensionsRepositoryXMLImporterExporter, such as "download-cmd-path".
     */
    @XMLBasicElement(name="download-command-path")
    private String downloadCommandPath;


    @XMLBasicElement(name="dmcli-command-path")
    private String dmcliCommandPath;


    /** User Name for logging into remote host. */
    @XMLBasicElement(name="user-name")
    private String username;

    /** password for logging into remote host */
    @XMLBasicElement(name="password", itemStrategy=EncryptedItemMarshallingStrategy.class)
    private String password;

    /**
     * Unlike password, this element sets no itemStrategy.
     */
    @XMLBasicElement(name="passwordScript")
    private String passwordScript;

    /**
     * Remote host for serverside dimensions.
     */
    @XMLBasicElement(name="host")
    private String host;


    /**
     * Database name for serverside dimensions.
     */
    @XMLBasicElement(name="db-name")
    private String dbName;

    /**
     * Data Source Name for serverside dimensions.
     */
    @XMLBasicElement(name="dsn")
    private String dsn;




    /**
     * Constructor
     */
    public DimensionsRepository() {
    }


    /**
     * Constructor
     */
    public DimensionsRepository(boolean isNew) {
        // Passes the new/existing flag through to Repository.
        super(isNew);
    }



    /** Gets the dbName */
    public String getDbName() {
        return dbName;
    }


    /** Sets the dbName */
    public void setDbName(String dbName) {
        // Each of these setters marks the object dirty even when the value is unchanged.
        this.setDirty();
        this.dbName = dbName;
    }


    /** Gets the dsn */
    public String getDsn() {
        return dsn;
    }


    /** Sets the dsn */
    public void setDsn(String dsn) {
        this.setDirty();
        this.dsn = dsn;
    }

    /** Gets the remote host */
    public String getHost() {
        return host;
    }


    /** Sets the remote host */
    public void setHost(String host) {
        this.setDirty();
        this.host = host;
    }


    /** Gets the password. */
    public String getPassword() {
        return password;
    }



    /** Sets the password. */
    public void setPassword(String password) {
        this.setDirty();
        this.password = password;
    }


    /** Gets the password script */
    public String getPasswordScript() {
        return passwordScript;
    }


    /** Sets the password script */
    public void setPasswordScript(String passwordScript) {
        // Only this setter compares the values first, so setting an equal script does not mark the
        // object dirty.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            this.setDirty();
            this.passwordScript = passwordScript;
        }
    }




    /** Gets the username. */
    public String getUsername() {
        return username;
    }



    /** Sets the username. */
    public void setUsername(String username) {
        this.setDirty();
        this.username = username;
    }


    /**
     * Does not retrieve a users email address for this type of repository.
     *
     * @return always null
     */
    @Override
    public String getUserEmail(String userName) throws RepositoryException {
        // Email lookup is not supported for Dimensions, so this always returns null.
        String result = null;
        return result;
    }


    /**
     * Dimensions sanitization
     *
     * @param label label to sanitize
     * @return sanitized label
     */
    @Override
    public String sanitizeLabel(String label) {
        String result = null;

        // A null label gives null. Each of the six characters becomes '_', so the length is kept:
        // "v1:$x" becomes "v1__x".
        if (label != null) {
            // replace characters that are not allowed in labels
            result = label.replace('$', '_')
                           .replace(',', '_')
                           .replace('^', '_')
                           .replace('&', '_')
                           .replace(':', '_')
                           .replace(';', '_');
        }

        return result;
    }


    @Override
    public String getTypeName() {
        return "Dimensions";
    }


    @Override
    public String toString() {
        // The password is masked, and the password script is left out entirely.
        return "DimensionsRepository [id: " + getId()
             + ", name: " + getName()
             + ", description: " + getDescription()
             + ", host: " + host
             + ", userName: " + username
             + ", password: *****"
             + ", databaseName: " + dbName
             + ", dsn: " + dsn
             + ", dmcliCommandPath: " + dmcliCommandPath
             + ", downloadCommandPath: " + downloadCommandPath
             + "]";
    }


    /**
     * @return the dmcliCommandPath
     */
    public String getDmcliCommandPath() {
        return dmcliCommandPath;
    }


    /**
     * @param dmcliCommandPath the dmcliCommandPath to set
     */
    public void setDmcliCommandPath(String dmcliCommandPath) {
        this.setDirty();
        this.dmcliCommandPath = dmcliCommandPath;
    }


    /**
     * @return the downloadCommandPath
     */
    public String getDownloadCommandPath() {
        return downloadCommandPath;
    }


    /**
     * @param downloadCommandPath the downloadCommandPath to set
     */
    public void setDownloadCommandPath(String downloadCommandPath) {
        this.setDirty();
        this.downloadCommandPath = downloadCommandPath;
    }
}
