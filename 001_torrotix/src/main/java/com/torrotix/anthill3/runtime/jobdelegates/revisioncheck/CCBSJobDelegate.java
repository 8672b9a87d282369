package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * A job delegate for base Clear Case snapshot. 
 */
public class CCBSJobDelegate extends WithPopulateWorkspaceTriggerJobDelegate {
 
    /** Does nothing.  This source strategy doesn't need these steps. */
    public void includeAdditionalSteps(@SuppressWarnings("rawtypes") List stepList) {
        // nothing
    }

    /**
     * Return true if there are SCM changes since we last built the given config and
     * sets the latest change time.
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        // Stays false for any config that is not a CCBaseSnapshotSourceConfig, and when the
        // session has no summary keyed by it.
        boolean result = false;
        long latestChangeTime = 0;
        if (sourceConfig instanceof CCBaseSnapshotSourceConfig) {
            CCBaseSnapshotSourceConfig source = (CCBaseSnapshotSourceConfig) sourceConfig;
            
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            
            // A positive change count with a zero latest date still reports no revisions.
            // Otherwise the stored latest change time only moves forward.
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
