/*
 * Domain object for a VersionOne issue tracker server on top of BugServer. It adds no state; it
 * only fixes its tracker name as Version One and reports that it runs server side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.versionone;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

/**
 * <p>Domain object that represents a VersionOneServer</p>
 */
public class VersionOneServer extends BugServer {

    /**
     * Constructor
     */
    public VersionOneServer() {
        super();
    }

    /**
     * Constructor
     */
    public VersionOneServer(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getIssueTrackerName(){
        return "Version One";
    }

    @Override
    public boolean isRunServerSide() {
        return true;
    }
}
