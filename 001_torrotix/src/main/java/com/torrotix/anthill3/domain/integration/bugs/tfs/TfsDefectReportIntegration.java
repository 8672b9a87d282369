package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

/**
 * Extension of the BugReportIntegration class, which is an integration that
 * can be applied to a step config using the TfsDefectReportPublisherStep.
 */
public class TfsDefectReportIntegration<T extends TfsDefectReportIntegration>
       extends BugReportIntegration<T> {


    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration#getChangeSetPropertyName()
     */
    public String getChangeSetPropertyName() {
        // Returns "workItems", the same change set property name that TfsAddCommentsIntegration
        // uses.
        return "workItems";
    }

}
