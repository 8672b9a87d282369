/*
 * Quality Center bug server settings that add nothing to the inherited fields except the tracker
 * name and the flag saying they do not run server side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.mqc;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

public class QualityCenterServer extends BugServer {

    public QualityCenterServer() {
        super();
    }
    
    public QualityCenterServer(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getIssueTrackerName() {
        return "Quality Center";
    }

    @Override
    public boolean isRunServerSide() {
        // False here, while JiraServer returns true.
        return false;
    }
}
