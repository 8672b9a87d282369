package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * A job delegate for dynamic base Clear Case. 
 */
public class CCBDEJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    

    /**
     * Does nothing.  This source strategy doesn't need these steps.
     */
    public void includeAdditionalSteps(@SuppressWarnings("rawtypes") List stepList) {
        // nothing
    }

    /**
     * Return true if there are SCM changes since we last built the given config and set
     * the latest change time.
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        // Stays false for any config that is not a ClearCaseSourceConfig, and when the session has
        // no summary for it.
        boolean result = false;
        long latestChangeTime = 0;
        if (sourceConfig instanceof ClearCaseSourceConfig) {
            ClearCaseSourceConfig source = (ClearCaseSourceConfig) sourceConfig;
            
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            
            // A positive change count with a zero latest date still counts as no revisions.
            // Otherwise the stored latest change time is raised to this date but never lowered.
            if (latestChangeTime == 0) {
                result = false;
            } else {
                if (getLatestChangeTime() < latestChangeTime) {
                    setLatestChangeTime(latestChangeTime);
                }
            }
        }
        
        return result;
    }
}
