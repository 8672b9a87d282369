/*
 * Wraps a ClearQuest add-comments integration in a step configuration that can build a runnable
 * step or copy itself. The no-argument constructor supplies a fresh integration, while the boolean
 * constructor passes isNew straight to the parent. buildStep hands the held integration to a new
 * ClearQuestAddCommentsStep and then copies the shared step attributes onto it. duplicate wraps a
 * duplicate of the integration in a new configuration before copying the common attributes across.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.bugs.clearquest.ClearQuestAddCommentsStep;

public class ClearQuestAddCommentsIntegrationStepConfig
extends AddCommentsIntegrationStepConfig {
    public ClearQuestAddCommentsIntegrationStepConfig() {
        super(new ClearQuestAddCommentsIntegration());
    }
    
    protected ClearQuestAddCommentsIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public ClearQuestAddCommentsIntegrationStepConfig(ClearQuestAddCommentsIntegration integration) {
        super(integration);
    }
    
    @Override
    public Step buildStep() {
        ClearQuestAddCommentsStep step = new ClearQuestAddCommentsStep((ClearQuestAddCommentsIntegration) getIntegration());
        copyCommonStepAttributes(step);
        
        return step;
    }
    
    @Override
    public StepConfig duplicate() {
        ClearQuestAddCommentsIntegrationStepConfig result = 
                new ClearQuestAddCommentsIntegrationStepConfig(
                        (ClearQuestAddCommentsIntegration) getIntegration().duplicate());
        
        duplicateCommonAttributes(result);
        return result;
    }
}
