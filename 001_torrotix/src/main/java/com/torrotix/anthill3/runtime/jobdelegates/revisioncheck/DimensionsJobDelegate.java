/*
 * Decides, for a Dimensions source, whether the change summary the session holds for that source
 * reports any changes. It also records the newest change time in the shared latestChangeTime of
 * RevisionCheckJobDelegate, so callers can measure a quiet period from it.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * This job delegate is used for Dimensions source configs.
 */
public class DimensionsJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {

        boolean result = false;
        // Zero doubles as "no dated change seen", so a summary whose latest change date is at or
        // before the epoch never lifts it.
        long latestChangeTime = 0;

        // Any other source config type returns false and leaves the stored time untouched.
        if (sourceConfig instanceof DimensionsSourceConfig) {
            DimensionsSourceConfig source = (DimensionsSourceConfig) sourceConfig;
            // Get the change summary
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);

            // If a summary is available for this source
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                // Save latest change time
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            if (latestChangeTime == 0) {
                result = false;
            } 
            else if (getLatestChangeTime() < latestChangeTime) {
                setLatestChangeTime(latestChangeTime);
            }
        }

        return result;
    }

    @Override
    public void includeAdditionalSteps(List stepList) {
    }

}
