/*
 * Passes a RallyBugReportIntegrationStepConfig to the bug-report descriptor base class without
 * adding any name-value pairs of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

public class RallyBugReportIntegrationStepConfigDescriptor
extends BugReportIntegrationStepConfigDescriptor {
    public RallyBugReportIntegrationStepConfigDescriptor(RallyBugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    } // end constructor


} // end class RallyBugReportIntegrationStepConfigDescriptor
