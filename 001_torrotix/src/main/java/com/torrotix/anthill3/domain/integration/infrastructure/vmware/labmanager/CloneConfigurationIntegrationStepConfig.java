/*
 * Adapts a CloneConfigurationIntegration into a step configuration. The public constructors wrap a
 * new or a given integration, buildStep hands that integration to a
 * LabManagerCloneConfigurationStep, and duplicate copies both the integration and the shared step
 * settings.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager.LabManagerCloneConfigurationStep;

public class CloneConfigurationIntegrationStepConfig 
extends IntegrationStepConfig {
    
    public CloneConfigurationIntegrationStepConfig() {
        super(new CloneConfigurationIntegration());
    }

    public CloneConfigurationIntegrationStepConfig(CloneConfigurationIntegration publisher) {
        super(publisher);
    }
    
    /**
     * Passes the flag straight to the superclass and, unlike the public constructors, supplies no
     * integration here.
     */
    protected CloneConfigurationIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    

    @Override
    public Step buildStep() {        
        LabManagerCloneConfigurationStep step = new LabManagerCloneConfigurationStep(
                (CloneConfigurationIntegration) getIntegration());
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public StepConfig duplicate() {
        // Wraps the result of the integration's duplicate() rather than the original integration;
        // duplicateCommonAttributes then fills in the settings that all step configs share.
        CloneConfigurationIntegrationStepConfig result = new CloneConfigurationIntegrationStepConfig(
                (CloneConfigurationIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }

}
