/*
 * Wraps a ClearQuest defect-report integration in a step configuration that can build a publisher
 * step or copy itself. The no-argument constructor supplies a fresh integration, and the boolean
 * one passes isNew straight to the parent. buildStep gives the held integration to a new
 * ClearQuestDefectReportPublisherStep and then copies the shared step attributes onto it.
 * duplicate wraps a duplicate of the integration in a new configuration, then copies the common
 * attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.clearquest.ClearQuestDefectReportPublisherStep;

public class ClearQuestDefectReportIntegrationStepConfig 
extends BugReportIntegrationStepConfig {
    
    public ClearQuestDefectReportIntegrationStepConfig() {
        super(new ClearQuestDefectReportIntegration());
    }

    public ClearQuestDefectReportIntegrationStepConfig(ClearQuestDefectReportIntegration integration) {
        super(integration);
    }

    protected ClearQuestDefectReportIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        ClearQuestDefectReportPublisherStep step = new ClearQuestDefectReportPublisherStep((ClearQuestDefectReportIntegration) getIntegration());
        copyCommonStepAttributes(step);

        return step;
    }    

    @Override
    public StepConfig duplicate() {
        ClearQuestDefectReportIntegrationStepConfig result = 
            new ClearQuestDefectReportIntegrationStepConfig((ClearQuestDefectReportIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        
        return result;
    }
}
