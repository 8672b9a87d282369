package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

/**
 * The Descriptor class for the VersionOneBugReport Integration step
 * configuration.
 */
public class VersionOneBugReportIntegrationStepConfigDescriptor
                extends BugReportIntegrationStepConfigDescriptor {

    /**
     * Constructor.
     * @param stepConfig The Bug Report Integration Step Configuration.
     */
    public VersionOneBugReportIntegrationStepConfigDescriptor(
            VersionOneBugReportIntegrationStepConfig stepConfig) {
        // Adds no name value pairs of its own. The parent describes every field.
        super(stepConfig);
    }

}
