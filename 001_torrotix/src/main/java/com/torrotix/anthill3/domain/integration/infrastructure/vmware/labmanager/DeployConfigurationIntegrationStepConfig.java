/*
 * Adapts a DeployConfigurationIntegration into a step configuration. It builds a
 * LabManagerDeployConfigurationStep from that integration and duplicates the step config together
 * with its integration. Both public constructors also apply a default timeout.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.integration.infrastructure.vmware.labmanager.LabManagerDeployConfigurationStep;

public class DeployConfigurationIntegrationStepConfig 
    extends IntegrationStepConfig {
    
    /**
     * Evaluates to 600000 and is passed to setTimeout by both public constructors.
     */
    private static final long LM_DEPLOY_DEFAULT_TIMEOUT = (600 * 1000);
    
    public DeployConfigurationIntegrationStepConfig() {
        super(new DeployConfigurationIntegration());
        
        setTimeout(LM_DEPLOY_DEFAULT_TIMEOUT);
    }

    public DeployConfigurationIntegrationStepConfig(DeployConfigurationIntegration publisher) {
        super(publisher);
        
        setTimeout(LM_DEPLOY_DEFAULT_TIMEOUT);
    }
    
    /**
     * Sets neither an integration nor the default timeout here, unlike the public constructors.
     */
    protected DeployConfigurationIntegrationStepConfig(boolean isNew) {
        super(isNew);
    }
    

    @Override
    public Step buildStep() {        
        LabManagerDeployConfigurationStep step = new LabManagerDeployConfigurationStep(
                (DeployConfigurationIntegration) getIntegration());
        copyCommonStepAttributes(step);
        return step;
    }


    @Override
    public StepConfig duplicate() {
        // The public constructor applies the default timeout first; duplicateCommonAttributes runs
        // afterwards, so any shared settings it copies replace those defaults.
        DeployConfigurationIntegrationStepConfig result = new DeployConfigurationIntegrationStepConfig(
                (DeployConfigurationIntegration) getIntegration().duplicate());
        duplicateCommonAttributes(result);
        return result;
    }

}
