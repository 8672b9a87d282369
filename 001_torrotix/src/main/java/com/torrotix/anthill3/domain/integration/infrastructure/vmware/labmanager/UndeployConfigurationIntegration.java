/*
 * Adds a tracked configuration name to the common integration attributes, marks the object dirty
 * only on a real change, and copies the name when an integration is duplicated.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public class UndeployConfigurationIntegration<T extends UndeployConfigurationIntegration> 
extends Integration<T> {
    
    private String configurationName;
    
    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) {
        // ObjectUtil.isEqual keeps an equal reassignment, including null over null, from flagging
        // the object dirty.
        if (!ObjectUtil.isEqual(configurationName, getConfigurationName())) {
            setDirty();
            this.configurationName = configurationName;
        }
    }
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        // lab manager specifics
        integration.setConfigurationName(getConfigurationName());

        return integration;
    }
}
