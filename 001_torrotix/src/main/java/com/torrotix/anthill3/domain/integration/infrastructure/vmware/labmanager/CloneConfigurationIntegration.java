package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Holds the source and target configuration names for a clone step; T lets
 * duplicateCommonAttributes take and return the subclass type.
 */
public class CloneConfigurationIntegration<T extends CloneConfigurationIntegration>
    extends Integration<T> {
    
    private String configurationName;
    
    private String cloneConfigurationName;
    
    /**
     * Configuration Name
     * @return the name of the configuration that will be cloned
     */
    public String getConfigurationName() {
        return configurationName;
    }
    
    /**
     * Sets the Configuration Name
     * @param configurationName
     */
    public void setConfigurationName(String configurationName) {
        // Marks the integration dirty only when the name actually changes, so setting the same
        // value again leaves it clean.
        if (!ObjectUtil.isEqual(configurationName, getConfigurationName())) {
            setDirty();
            this.configurationName = configurationName;
        }
    }
    
    /**
     * The name of the cloned configuration
     * @return
     */
    public String getCloneConfigurationName() {
        return cloneConfigurationName;
    }
    
    /**
     * Sets the name of the cloned configuration
     * @param cloneConfigurationName
     */
    public void setCloneConfigurationName(String cloneConfigurationName) {
        // Same rule as setConfigurationName: dirty only on a real change.
        if (!ObjectUtil.isEqual(getCloneConfigurationName(), cloneConfigurationName)) {
            setDirty();
            this.cloneConfigurationName = cloneConfigurationName;
        }
    }
    
    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        // Base attributes are copied first, then both names through the setters.
        super.duplicateCommonAttributes(integration);

        integration.setConfigurationName(getConfigurationName());
        integration.setCloneConfigurationName(getCloneConfigurationName());

        return integration;
    }
}
