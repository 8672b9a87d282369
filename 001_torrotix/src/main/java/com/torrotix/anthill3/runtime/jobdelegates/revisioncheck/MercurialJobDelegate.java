/*
 * Decides, for a Mercurial source, whether the session's change summary for that source lists any
 * changes. When it does, the newest change time goes into the shared latestChangeTime only if it
 * is later, so repeated checks keep the maximum.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.mercurial.MercurialSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * This job delegate is used for Mercurial source configs.
 */
public class MercurialJobDelegate extends WithPopulateWorkspaceTriggerJobDelegate {

    public void includeAdditionalSteps(List stepList) {
    }

    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {

        boolean result = false;
        long latestChangeTime = 0;

        if (sourceConfig instanceof MercurialSourceConfig) {
            MercurialSourceConfig source = (MercurialSourceConfig) sourceConfig;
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

}
