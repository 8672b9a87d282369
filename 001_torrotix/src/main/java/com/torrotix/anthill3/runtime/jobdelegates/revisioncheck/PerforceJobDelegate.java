/*
 * Supplies the Perforce steps that run around the revision check and decides, from the session's
 * change summary, whether changes exist. With a template-based source it adds a create-clientspec
 * step before the client info step, and a delete-clientspec step among the final steps; both
 * additions depend on the same getIsUsingTemplate flag. The revision test follows the same rule as
 * the other delegates and moves the shared latest change time only forward.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceCreateClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceDeleteClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetClientInfoStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * This job delegate is used for P4 source configs.
 */
public class PerforceJobDelegate extends WithoutPopulateWorkspaceJobDelegate {

    /**
     * The client info step is added on every call, even when the profile's source config is not a
     * Perforce one.
     */
    public void includeAdditionalSteps(List stepList) {
        if (getProfile().getSourceConfig() instanceof PerforceSourceConfig) {
            PerforceSourceConfig config = ((PerforceSourceConfig)getProfile().getSourceConfig());
            if (config.getIsUsingTemplate()) {
                PerforceCreateClientspecStepConfig createClientspecStep = new PerforceCreateClientspecStepConfig();
                stepList.add(createClientspecStep);
            }
        }
        // the client info step runs after any clientspec creation
        PerforceGetClientInfoStepConfig clientInfoStep = new PerforceGetClientInfoStepConfig();
        stepList.add(clientInfoStep);
    }

    /**
     * Reads the profile again rather than any state left by includeAdditionalSteps, so the delete
     * step appears only while the source still uses a template.
     */
    public void includeFinalSteps(List stepList) {
        if (getProfile().getSourceConfig() instanceof PerforceSourceConfig) {
            PerforceSourceConfig config = ((PerforceSourceConfig)getProfile().getSourceConfig());
            if (config.getIsUsingTemplate()) {
                PerforceDeleteClientspecStepConfig deleteClientspecStep = new PerforceDeleteClientspecStepConfig();
                stepList.add(deleteClientspecStep);
            }
        }
    }

    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {

        boolean result = false;
        long latestChangeTime = 0;

        if (sourceConfig instanceof PerforceSourceConfig) {
            PerforceSourceConfig source = (PerforceSourceConfig) sourceConfig;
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
            // A change count above zero with a latest change not after the epoch still returns
            // false, because zero marks no dated change.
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
