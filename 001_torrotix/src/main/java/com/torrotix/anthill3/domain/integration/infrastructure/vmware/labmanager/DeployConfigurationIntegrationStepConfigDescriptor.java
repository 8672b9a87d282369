/*
 * Supplies the display name-value pairs for a deploy step, listing the configuration name and
 * fence mode before delegating to the default descriptor; the wait-for-agents settings are not
 * listed.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;
import com.torrotix.anthill3.domain.step.StepConfig;

import java.util.List;

public class DeployConfigurationIntegrationStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    
    /**
     * Constructor
     * @param stepConfig
     */
    public DeployConfigurationIntegrationStepConfigDescriptor(StepConfig stepConfig) {
        super(stepConfig);
    }
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts require the step config to be a DeployConfigurationIntegrationStepConfig that
        // holds a DeployConfigurationIntegration, or they throw ClassCastException.
        DeployConfigurationIntegrationStepConfig deployStepConfig = (DeployConfigurationIntegrationStepConfig) stepConfig;
        DeployConfigurationIntegration deployIntegration = (DeployConfigurationIntegration) deployStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Configuration Name", 
                deployIntegration.getConfigurationName()));
        // The fence mode int is shown as its decimal text, so a mode of 2 appears as "2".
        nameValuePairList.add(new NameValuePair("Fence Mode", 
                String.valueOf(deployIntegration.getFenceMode())));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
