/*
 * Describes a TFS defect-report step configuration using only the inherited
 * BugReportIntegrationStepConfigDescriptor, contributing no extra name/value pairs.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

/**
 * The step config descriptor for the TfsDefectReportIntegrationStepConfig.
 */
public class TfsDefectReportIntegrationStepConfigDescriptor
        extends BugReportIntegrationStepConfigDescriptor {

    public TfsDefectReportIntegrationStepConfigDescriptor(TfsDefectReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

}
