/*
 * Describes a TeamTrack defect-report step config entirely through the parent descriptor. The
 * constructor accepts any BugReportIntegrationStepConfig.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

public class TeamTrackDefectReportIntegrationStepConfigDescriptor
    extends BugReportIntegrationStepConfigDescriptor {


    public TeamTrackDefectReportIntegrationStepConfigDescriptor(
    		BugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

}
