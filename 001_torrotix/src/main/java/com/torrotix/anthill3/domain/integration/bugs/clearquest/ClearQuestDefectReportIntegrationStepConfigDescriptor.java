/*
 * Describes a ClearQuest defect-report step configuration, adding nothing to the parent descriptor
 * except narrowing the constructor's accepted type.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfigDescriptor;

public class ClearQuestDefectReportIntegrationStepConfigDescriptor 
extends BugReportIntegrationStepConfigDescriptor {
    public ClearQuestDefectReportIntegrationStepConfigDescriptor(ClearQuestDefectReportIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
}
