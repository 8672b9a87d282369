/*
 * Holds the JIRA bug server settings: the server version on top of the inherited connection
 * fields, and a fixed tracker name. getSupportedVersions lists the version names taken from
 * JiraCommand. Unlike QualityCenterServer, it reports that it runs server side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.jira;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.bugdriver3.jira.JiraCommand;

public class JiraServer extends BugServer {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /**
     * SVUID
     */
    private static final long serialVersionUID = 317989802694566438L;

    /**
     * Supported versions of JIRA
     * @return a copy of the supported version names
     */
    public static String[] getSupportedVersions() {
        // The clone means callers can change the returned array without altering the one obtained
        // from JiraCommand.
        return JiraCommand.getSupportedVersions().clone();
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * Server version used for communication
     */
    private String serverVersion = "3.6.5";

    /**
     * Constructor
     */
    public JiraServer() {
        super();
    }

    /**
     * Constructor
     */
    JiraServer(boolean isNew) {
        super(isNew);
    }

    /**
     * Getter for the Server Version
     * @return String
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Setter for the Server Version
     * @param serverVersion
     */
    public void setServerVersion(String serverVersion) {
        // Marks the object as changed before storing the value; JiraServerXMLMarshaller injects
        // this field through metadata instead of calling this setter.
        setDirty();
        this.serverVersion = serverVersion;
    }


    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The password is always shown as asterisks, so the output can be logged.
        String s = "JiraServer [";
        s += " host: " + getServerUrl();
        s += " userName: " + getUsername();
        s += " password: ****";
        s += " version: " + serverVersion;
        s += "]";
        return s;
    }

    @Override
    public String getIssueTrackerName() {
        return "JIRA";
    }

    @Override
    public boolean isRunServerSide() {
        // True here, while QualityCenterServer returns false.
        return true;
    }
}
