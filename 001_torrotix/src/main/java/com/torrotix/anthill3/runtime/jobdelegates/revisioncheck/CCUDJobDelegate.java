/*
 * Revision check for a UCM dynamic ClearCase source config that adds no steps;
 * areThereAnyRevisions reads the ChangeLogSummary kept in the session under the config, and
 * reports changes only when the count is positive and the latest change-set time is above zero.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.vcsdriver3.ChangeLogSummary;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * A job delegate for UCM Clear Case dynamic. 
 */
public class CCUDJobDelegate extends WithoutPopulateWorkspaceJobDelegate {
    
    private static final Logger log = Logger.getLogger(CCUDJobDelegate.class.getName());

    /** Empty, No steps needed. */
    public void includeAdditionalSteps(@SuppressWarnings("rawtypes") List stepList) {
        // left empty
    }

    /**
     * Return true if there are SCM changes since we last built the given config and sets
     * the latest change time.
     */
    @Override
    protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig) {
        boolean result = false;
        long latestChangeTime = 0;
        // Any other config type returns false and leaves the latest change time untouched.
        if (sourceConfig instanceof CCUcmDynamicSourceConfig) {
            CCUcmDynamicSourceConfig source = (CCUcmDynamicSourceConfig) sourceConfig;
            
            ChangeLogSummary summary = (ChangeLogSummary) session.getKeyValue(source);
            if (summary != null && summary.getChangeCount() > 0) {
                result = true;
                if (summary.getLatestChangeSetDate().getTime() > latestChangeTime) {
                    latestChangeTime = summary.getLatestChangeSetDate().getTime();
                }
            }
            
            // A summary whose latest date is at or before the epoch leaves this at 0, so a
            // positive count alone does not report a change.
            if (latestChangeTime == 0) {
                result = false;
            } else {
                // The stored latest change time only moves forward: with 5000 stored and a summary
                // time of 3000 it stays 5000, though true is still returned.
                if (getLatestChangeTime() < latestChangeTime) {
                    setLatestChangeTime(latestChangeTime);
                }
            }
        }
        
        return result;
    }
}
