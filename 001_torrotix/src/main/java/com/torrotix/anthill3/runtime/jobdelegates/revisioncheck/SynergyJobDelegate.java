/*
 * Checks a Synergy source for new revisions using a single changelog summary that the session keys
 * by the source config itself rather than per module, and raises the inherited latest change time
 * when that summary reports changes. Adding extra steps is a no-op.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.synergy.SynergySourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

public class SynergyJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    /**
     * Check if there are any revisions to use
     * @param session The job session.
     * @param sourceConfig The source config.
     * @return false if there are no revisions, true otherwise
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        
        boolean result = false;
        long latestChangeTime = 0L;
        
        if (sourceConfig instanceof SynergySourceConfig) {
            SynergySourceConfig source = (SynergySourceConfig) sourceConfig;
            
            // The whole config object is the lookup key, so exactly one summary is consulted.
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                // Because latestChangeTime starts at 0, any positive change date is taken here.
                if ((summary.getLatestChangeSetDate().getTime() > latestChangeTime)) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            
            // A summary whose newest change date is the epoch itself counts as no revisions even
            // with a positive change count.
            if (latestChangeTime==0L) {
                result=false;
            }
            else {         
                // The stored time is only raised, never lowered, across repeated calls.
                if (getLatestChangeTime() < latestChangeTime) {
                    setLatestChangeTime(latestChangeTime);
                }
                
            }
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.runtime.jobdelegates.revisioncheck.ChangelogRevisionCheckJobDelegate#includeAdditionalSteps(java.util.List)
     */
    @Override
    public void includeAdditionalSteps(List stepList) {
    }
}
