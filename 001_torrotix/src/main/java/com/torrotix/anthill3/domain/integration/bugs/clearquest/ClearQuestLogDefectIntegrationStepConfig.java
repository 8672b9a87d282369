/*
 * Wraps a ClearQuest log-defect integration in a step configuration that builds a
 * ClearQuestLogDefectStep or copies itself. The no-argument constructor supplies a fresh
 * integration, and the boolean constructor passes isNew to the parent. buildStep passes the held
 * integration to the new step, then copies the shared step attributes. duplicate wraps a duplicate
 * of the integration in a new configuration before copying the common attributes across.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.clearquest.ClearQuestLogDefectStep;

public class ClearQuestLogDefectIntegrationStepConfig 
extends CreateIssueIntegrationStepConfig {
    
    public ClearQuestLogDefectIntegrationStepConfig() {
        super(new ClearQuestLogDefectIntegration());
    }

    public ClearQuestLogDefectIntegrationStepConfig(ClearQuestLogDefectIntegration publisher) {
        super(publisher);
    }
    
    protected ClearQuestLogDefectIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        ClearQuestLogDefectIntegration publisher = (ClearQuestLogDefectIntegration) getIntegration();
        
        ClearQuestLogDefectStep step = new ClearQuestLogDefectStep(publisher);
        copyCommonStepAttributes(step);
        
        return step;
    }

    @Override
    public StepConfig duplicate() {
        ClearQuestLogDefectIntegrationStepConfig result = new ClearQuestLogDefectIntegrationStepConfig((ClearQuestLogDefectIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        
        return result;
    }
}
