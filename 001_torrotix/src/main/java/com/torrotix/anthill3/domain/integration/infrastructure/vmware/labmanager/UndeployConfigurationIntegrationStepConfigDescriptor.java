/*
 * Builds the name/value list that describes an undeploy step configuration. It adds a
 * "Configuration Name" pair taken from the held integration, then lets the default descriptor
 * append its standard pairs.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;
import com.torrotix.anthill3.domain.step.StepConfig;

import java.util.List;

public class UndeployConfigurationIntegrationStepConfigDescriptor 
extends DefaultStepConfigDescriptor {
    
    public UndeployConfigurationIntegrationStepConfigDescriptor(StepConfig stepConfig) {
        
        super(stepConfig);
    }
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        UndeployConfigurationIntegrationStepConfig undeployStepConfig = 
            (UndeployConfigurationIntegrationStepConfig)stepConfig;
        UndeployConfigurationIntegration undeployIntegration = 
            (UndeployConfigurationIntegration)undeployStepConfig.getIntegration();

        nameValuePairList.add(new NameValuePair("Configuration Name", 
                undeployIntegration.getConfigurationName()));
        
        // Called after the add, so the configuration name appears before the default pairs in the
        // list.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
