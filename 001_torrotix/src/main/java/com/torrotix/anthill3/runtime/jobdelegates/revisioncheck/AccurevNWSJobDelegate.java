/*
 * Revision check for an AccuRev source config that adds no extra steps. It decides whether a build
 * is due from the ChangeLogSummary that the session stores under the source config itself. It
 * reports changes only when the summary has a positive change count and a latest change-set time
 * above zero, and then raises the delegate's latest change time if that time is newer. Any other
 * config type yields false.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

public class AccurevNWSJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    @SuppressWarnings("rawtypes")
    public void includeAdditionalSteps(List stepList) {
    }

    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        boolean result = false;
        long latestChangeTime = 0;
        if (sourceConfig instanceof AccurevSourceConfig) {
            AccurevSourceConfig source = (AccurevSourceConfig) sourceConfig;
            
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            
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
