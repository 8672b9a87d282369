/*
 * Domain object for the issue tracker named TRACKER, built on BugServer. Its server-name property
 * reads and writes the inherited server URL, and it reports that it runs server side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.tracker;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

/**
 * <p>Domain object that represents a Tracker server</p>
 */
public class TrackerServer extends BugServer {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public TrackerServer() {
        super();
    }

    /**
     * Constructor
     */
    public TrackerServer(boolean isNew) {
        super(isNew);
    }

    /**
     * Name and URL are one stored value, so setting either one changes both.
     */
    public String getServerName(){
        return getServerUrl();
    }
    
    public void setServerName(String serverName){
        setServerUrl(serverName);
    }

    @Override
    public String getIssueTrackerName(){
        return "TRACKER";
    }

    
    @Override
    public boolean isRunServerSide() {
        return true;
    }
}
