/*
 * Passes a step config through to BugReportIntegrationStepConfigDescriptor; its sole constructor
 * takes a JiraBugReportIntegrationStepConfig and hands it to the parent unchanged, adding no
 * behavior.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;
import com.torrotix.anthill3.domain.integration.bugs.jira.JiraBugReportIntegrationStepConfig;

/**
 * Descriptor for the AccuWork bug report step config.
 */
public class AccuWorkBugReportIntegrationStepConfigDescriptor
	extends BugReportIntegrationStepConfigDescriptor {

    public AccuWorkBugReportIntegrationStepConfigDescriptor(
    		JiraBugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
