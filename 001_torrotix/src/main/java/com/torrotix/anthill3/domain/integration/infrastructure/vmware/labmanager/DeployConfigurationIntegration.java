/*
 * Holds the settings for deploying a configuration: its name, a fence mode number, whether to wait
 * for agents and how many. Each setter marks the object dirty only when the new value differs from
 * the current one. duplicateCommonAttributes copies all four settings into another instance
 * through those setters, after the superclass has copied its own attributes.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.Integration;
import com.torrotix.commons.util.ObjectUtil;

public class DeployConfigurationIntegration<T extends DeployConfigurationIntegration>
    extends Integration<T> {
    
    private String configurationName;

    /**
     * Has no initializer, so a new instance starts with fence mode 0, just as the wait settings
     * start at false and 0.
     */
    private int fenceMode;

    private boolean waitForAgents = false;

    private int waitAgentCount = 0;

    public String getConfigurationName() {
        return configurationName;
    }

    /**
     * 
     * @param configurationName
     */
    public void setConfigurationName(String configurationName) {
        if (!ObjectUtil.isEqual(getConfigurationName(), configurationName)) {
            setDirty();
            this.configurationName = configurationName;
        }
    }
    
    public int getFenceMode() {
        return fenceMode;
    }

    /**
     * 
     * @param fenceMode
     */
    public void setFenceMode(int fenceMode) {
        // Assigning the value already held, for example 0 on a fresh instance, leaves the dirty
        // flag untouched.
        if (fenceMode != getFenceMode()) {
            setDirty();
            this.fenceMode = fenceMode;
        }
    }
    
    /**
     * Whether the step waits for agents.
     */
    public boolean isWaitForAgents() {
        return waitForAgents;
    }

    public void setWaitForAgents(boolean waitForAgents) {
        if (waitForAgents != isWaitForAgents()) {
            setDirty();
            this.waitForAgents = waitForAgents;
        }
    }

    public int getWaitAgentCount() {
        return waitAgentCount;
    }

    public void setWaitAgentCount(int waitAgentCount) {
        if (waitAgentCount != getWaitAgentCount()) {
            setDirty();
            this.waitAgentCount = waitAgentCount;
        }
    }
    
    /**
     * Because the copy goes through the target's setters, the target is marked dirty only for
     * settings that differ from what it already holds.
     */
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setConfigurationName(getConfigurationName());
        integration.setFenceMode(getFenceMode());
        integration.setWaitForAgents(isWaitForAgents());
        integration.setWaitAgentCount(getWaitAgentCount());

        return integration;
    }
}
