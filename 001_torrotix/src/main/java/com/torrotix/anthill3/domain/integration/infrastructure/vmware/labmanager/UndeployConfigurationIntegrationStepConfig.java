/*
 * Ties an undeploy integration to a step configuration. buildStep wraps the held integration in a
 * LabManagerUndeployConfigurationStep and copies the common step attributes onto it. duplicate
 * builds a new configuration around a duplicate of the integration and then copies the common
 * configuration attributes.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager.LabManagerUndeployConfigurationStep;

public class UndeployConfigurationIntegrationStepConfig 
extends IntegrationStepConfig {

    public UndeployConfigurationIntegrationStepConfig() {
        // The no-argument form starts with a new, empty integration, so getIntegration has a value
        // to cast in buildStep.
        super(new UndeployConfigurationIntegration());
    }
    
    public UndeployConfigurationIntegrationStepConfig(UndeployConfigurationIntegration publisher) {
        super(publisher);
    }

    protected UndeployConfigurationIntegrationStepConfig(
            boolean isNew) {
        
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        LabManagerUndeployConfigurationStep step =
            new LabManagerUndeployConfigurationStep((UndeployConfigurationIntegration)getIntegration());
        copyCommonStepAttributes(step);
        return step;
    }

    @Override
    public StepConfig duplicate() {

        UndeployConfigurationIntegrationStepConfig result = 
            new UndeployConfigurationIntegrationStepConfig(
                    (UndeployConfigurationIntegration)getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }
}
