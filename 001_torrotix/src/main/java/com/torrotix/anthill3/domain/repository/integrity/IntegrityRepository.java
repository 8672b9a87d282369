package com.torrotix.anthill3.domain.repository.integrity;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Settings for an Integrity (MKS) repository: the command path, the server host and port, the
 * credentials with an optional password script, and the date format of the server's output. The
 * field names are read by IntegrityRepositoryXMLMarshaller and must stay as they are.
 */
public class IntegrityRepository extends Repository {

    private static final long serialVersionUID = 1L;

    String commandPath = null;
    String hostname = null;
    String port = null;
    String username = null;
    String password = null;
    String passwordScript = null;
    String dateFormat = null;

    public IntegrityRepository() {
        super();
    }

    /**
     * Used by the marshaller with false when rebuilding stored objects.
     */
    public IntegrityRepository(boolean isNew) {
        super(isNew);
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setCommandPath(String commandPath) {
        if (!ObjectUtil.isEqual(this.commandPath, commandPath)) {
            setDirty();
            this.commandPath = commandPath;
        }
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        if (!ObjectUtil.isEqual(this.hostname, hostname)) {
            setDirty();
            this.hostname = hostname;
        }
    }

    /**
     * Kept as text so it may hold a property reference that is resolved when a command is built.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        if (!ObjectUtil.isEqual(this.port, port)) {
            setDirty();
            this.port = port;
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (!ObjectUtil.isEqual(this.username, username)) {
            setDirty();
            this.username = username;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (!ObjectUtil.isEqual(this.password, password)) {
            setDirty();
            this.password = password;
        }
    }

    public String getPasswordScript() {
        return passwordScript;
    }

    public void setPasswordScript(String passwordScript) {
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        if (!ObjectUtil.isEqual(this.dateFormat, dateFormat)) {
            setDirty();
            this.dateFormat = dateFormat;
        }
    }

    /**
     * Integrity labels may not contain colons or square brackets, may not start with a space and
     * may not look like a revision number. Those characters become "_", leading spaces are
     * dropped, and a label made only of digits and dots gets a "v" in front. For example,
     * "rel: [1]" becomes "rel_ _1_" and "1.2" becomes "v1.2". A null label gives null.
     */
    public String sanitizeLabel(String label) {
        String result = null;
        if (label != null) {
            result = label.replace(':', '_').replace('[', '_').replace(']', '_');
            int start = 0;
            while (start < result.length() && result.charAt(start) == ' ') {
                start++;
            }
            result = result.substring(start);
            if (result.length() > 0 && result.matches("[0-9.]+")) {
                result = "v" + result;
            }
        }
        return result;
    }

    /**
     * Always returns null; no email lookup is done for Integrity users.
     */
    public String getUserEmail(String userName) throws RepositoryException {
        return null;
    }

    @Override
    public String getTypeName() {
        return "Integrity";
    }

    /**
     * The password is masked and the password script left out.
     */
    public String toString() {
        return "IntegrityRepository [id: " + getId() + ", name: " + getName()
                + ", description: " + getDescription() + ", commandPath: " + getCommandPath()
                + ", hostname: " + getHostname() + ", port: " + getPort()
                + ", username: " + getUsername() + ", password: *****]";
    }
}
