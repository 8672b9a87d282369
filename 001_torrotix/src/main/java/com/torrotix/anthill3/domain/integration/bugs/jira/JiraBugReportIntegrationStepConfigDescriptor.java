/*
 * Restricts the bug-report descriptor to a JiraBugReportIntegrationStepConfig and passes it up
 * unchanged; the superclass does all of the describing.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

public class JiraBugReportIntegrationStepConfigDescriptor
        extends BugReportIntegrationStepConfigDescriptor {
    

    /**
     * Constructor
     */
    public JiraBugReportIntegrationStepConfigDescriptor(
            JiraBugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
