/*
 * Revision check for CVS source configs that adds no extra steps. It reports a change when any
 * module's ChangeLogSummary in the session shows one. The session is looked up by each module
 * object, and the newest change time across all modules is kept.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

/**
 * The job delegate for cvs.
 */
public class CvsTriggerJobDelegate extends WithPopulateWorkspaceTriggerJobDelegate {

    /**
     * Empty, No needed additional steps.
     */
    public void includeAdditionalSteps(@SuppressWarnings("rawtypes") List stepList) {
        // left empty
    }

    /**
     * Return true if any module has SCM changes and sets the latest change time.
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        boolean result = false;
        long latestChangeTime = 0;
        if (sourceConfig instanceof CvsSourceConfig) {
            CvsSourceConfig source = (CvsSourceConfig) sourceConfig;

            // Takes the maximum over modules, so summaries at 1000 and 3000 give 3000; modules
            // with no summary or zero changes are passed over, and an empty module array gives
            // false.
            for (CvsModule element : source.getModuleArray()) {
                ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(element);
                if (summary != null && summary.getChangeCount() > 0) {
                    result = true;
                    if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                        latestChangeTime = summary.getLatestChangeSetDate().getTime();
                    }
                }
            }
            if (latestChangeTime == 0) {
                result = false;
            } else {
                // Raises the delegate's stored latest change time only when this check found a
                // newer one.
                if (getLatestChangeTime() < latestChangeTime) {
                    setLatestChangeTime(latestChangeTime);
                }
            }
        }
        return result;
    }
}
