/*
 * Decides, for a PVCS source, whether any of its modules has changes. It looks up one change
 * summary per module in the session rather than one for the whole source, and lifts the shared
 * latest change time to the newest change across them.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * This job delegate is used for PVCS source configs.
 *
 */
public class PVCSTriggerJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {

        boolean result = false;
        long latestChangeTime = 0;

        if (sourceConfig instanceof PVCSSourceConfig) {
            PVCSSourceConfig source = (PVCSSourceConfig) sourceConfig;
            PVCSModule[] moduleArray = source.getModuleArray();

            // Example: modules whose summaries report latest changes at 500 and 900 leave 900; an
            // empty module array leaves zero and gives false.
            for (PVCSModule element : moduleArray) {
                // Get the change summary
                ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(element);

                // If a summary is available for this source
                if (summary != null && summary.getChangeCount() > 0) {
                    result = true;
                    // Save latest change time
                    if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                        latestChangeTime = summary.getLatestChangeSetDate().getTime();
                    }
                }
            }
            // Zero means no module reported a dated change after the epoch, so the result is
            // forced false even if a count was positive.
            if (latestChangeTime == 0) {
                result = false;
            } 
            else if (getLatestChangeTime() < latestChangeTime) {
                setLatestChangeTime(latestChangeTime);
            }
        }

        return result;
    }

    
    public void includeAdditionalSteps(List stepList) {
        
    }

}
