package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import org.apache.log4j.Logger;

/**
 * Only gets a change log and does not populate a workspace.
 */
public abstract class WithoutPopulateWorkspaceJobDelegate extends ChangelogRevisionCheckJobDelegate {
    
    /**
     * Overrides nothing, so no cleanup or populate steps are added for subclasses.
     */
    private static final Logger log =
        Logger.getLogger(WithoutPopulateWorkspaceJobDelegate.class.getName());
}
