/*
 * AccuWork bug-report integration whose only addition to BugReportIntegration is naming workItems
 * as its change-set property.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;

public class AccuWorkBugReportIntegration<T extends AccuWorkBugReportIntegration>
    extends BugReportIntegration<T> {

    private static final long serialVersionUID = 1L;

    public String getChangeSetPropertyName() {
        return "workItems";
    }
}
