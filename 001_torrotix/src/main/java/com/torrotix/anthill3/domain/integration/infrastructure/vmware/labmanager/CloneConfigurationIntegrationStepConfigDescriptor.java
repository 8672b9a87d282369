/*
 * Supplies the display name-value pairs for a clone step: it reads the step config's integration,
 * adds the source and clone configuration names, and then delegates to the default descriptor for
 * the rest.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;
import com.torrotix.anthill3.domain.step.StepConfig;

import java.util.List;

public class CloneConfigurationIntegrationStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    
    /**
     * Constructor
     * @param stepConfig
     */
    public CloneConfigurationIntegrationStepConfigDescriptor(StepConfig stepConfig) {
        super(stepConfig);
    }
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts assume this descriptor was built for a
        // CloneConfigurationIntegrationStepConfig that holds a CloneConfigurationIntegration; any
        // other type throws ClassCastException.
        CloneConfigurationIntegrationStepConfig cloneStepConfig = (CloneConfigurationIntegrationStepConfig) stepConfig;
        CloneConfigurationIntegration cloneIntegration = (CloneConfigurationIntegration) cloneStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Configuration Name", 
                cloneIntegration.getConfigurationName()));
        nameValuePairList.add(new NameValuePair("Clone Configuration Name", 
                cloneIntegration.getCloneConfigurationName()));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
