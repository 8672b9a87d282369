/*
 * TeamTrack issue-tracker settings built on BugServer. It adds a basic-authentication flag on top
 * of the inherited connection settings, names the tracker, and reports that it runs server side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.teamtrack;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

/**
 *         Object that represents a TeamTrack server.
 */
public class TeamTrackServer extends BugServer {
    
    
    /**
     * Defaults to false when unmarshalled data carries no basic-auth value.
     */
    private boolean basicAuthentication = false;

    public TeamTrackServer() {
        super();
    }
    
    public TeamTrackServer(boolean isNew) {
        super(isNew);
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#getIssueTrackerName()
     */
    public String getIssueTrackerName() {
        return "Team Track";
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#isRunServerSide()
     */
    public boolean isRunServerSide() {
        return true;
    }

    public boolean isBasicAuthentication() {
        return basicAuthentication;
    }

    public void setBasicAuthentication(boolean basicAuthentication) {
        // setDirty is called on every set, even when the new value equals the current one.
        setDirty();
        this.basicAuthentication = basicAuthentication;
    }
}
