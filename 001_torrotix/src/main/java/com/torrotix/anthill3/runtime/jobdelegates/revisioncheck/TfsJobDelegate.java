/*
 * Decides whether a TFS source has new revisions from the per-module changelog summaries stored in
 * the job session, and merges the newest change time into the inherited latest change time. Adding
 * extra steps is a no-op, and other source config types return false without changing any state.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

public class TfsJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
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
        
        if (sourceConfig instanceof TfsSourceConfig) {
            TfsSourceConfig source = (TfsSourceConfig) sourceConfig;
            // The running maximum lives only inside this branch and starts at 0, which the check
            // below treats as nothing found.
            long latestChangeTime = 0L;
            
            TfsModule[] moduleArray = source.getModuleArray();
            for (TfsModule module : moduleArray) {
                ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(module);
                if (summary != null && summary.getChangeCount() > 0) {
                    result = true;
                    long changeTime = summary.getLatestChangeSetDate().getTime();
                    // Summaries at 1000 and 3000 ms give 3000, whichever module comes first.
                    latestChangeTime = Math.max(changeTime, latestChangeTime);
                }
            }
            // Zero here means no module reported changes, or the module array was empty.
            if (latestChangeTime == 0l) {
                result = false;
            }
            else {
                // Writes back the larger of the stored and found times: stored 5000 and found 3000
                // rewrites 5000, so the value never decreases.
                latestChangeTime = Math.max(getLatestChangeTime(), latestChangeTime);
                setLatestChangeTime(latestChangeTime);
            }
        }
        
        return result;
    }
}
