/*
 * Descriptor for a Quality Center bug-report step config; it adds no behaviour and hands the
 * config to the bug-report descriptor base.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

public class QualityCenterBugReportIntegrationStepConfigDescriptor extends BugReportIntegrationStepConfigDescriptor {

    public QualityCenterBugReportIntegrationStepConfigDescriptor(
            QualityCenterBugReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
