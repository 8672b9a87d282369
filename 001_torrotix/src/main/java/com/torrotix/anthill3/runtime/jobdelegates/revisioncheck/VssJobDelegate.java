/*
 * Decides whether a Visual SourceSafe source has new revisions by reading the changelog summary
 * the session stores under each configured module, and raises the inherited latest change time to
 * the newest change found. Adding extra steps is a no-op; only the inherited changelog steps run.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

public class VssJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    /**
     * @see com.torrotix.anthill3.runtime.jobdelegates.revisioncheck.ChangelogRevisionCheckJobDelegate#includeAdditionalSteps(java.util.List)
     */
    @Override
    public void includeAdditionalSteps(List stepList) {
    }
    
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
        
        // Any other source config type yields false and leaves the stored time as it was.
        if (sourceConfig instanceof VssSourceConfig) {
            VssSourceConfig source = (VssSourceConfig) sourceConfig;
            
            VssModule[] moduleArray = source.getModuleArray();
            
            for (VssModule element : moduleArray) {
                ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(element);
                // Only summaries that exist and count at least one change set the result; a null
                // summary or zero count leaves that module out.
                if (summary != null && summary.getChangeCount() > 0) {
                    result = true;
                    // Keeps the maximum across modules: dates at 4000 and 2500 ms leave 4000.
                    if ((summary.getLatestChangeSetDate().getTime() > latestChangeTime)) {
                        latestChangeTime = summary.getLatestChangeSetDate().getTime();
                    }
                }
            }
            // a latest change time of zero counts as no revisions
            if (latestChangeTime==0L) {
                // An empty module array ends here too, because the loop never ran.
                result=false;
            }
            else {         
                // Never lowers the stored value: stored 6000 and found 4000 keeps 6000.
                if (getLatestChangeTime() < latestChangeTime) {
                    setLatestChangeTime(latestChangeTime);
                }
                
            }
        }
        
        return result;
    }
}
