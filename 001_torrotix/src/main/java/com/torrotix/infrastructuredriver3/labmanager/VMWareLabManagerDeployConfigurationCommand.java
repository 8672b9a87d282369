/*
 * Deploys the named configuration by resolving its name to an id, sending a ConfigurationDeploy
 * SOAP call with that id and the fence mode, and printing the name and id.
 */
package com.torrotix.infrastructuredriver3.labmanager;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deploys a configuration with the given fence mode (1 to 4).
 */
public class VMWareLabManagerDeployConfigurationCommand extends VMWareLabManagerCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 1 unless setFenceMode is called before execute.
     */
    private int fenceMode = 1;

    public VMWareLabManagerDeployConfigurationCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setFenceMode(int fenceMode) {
        this.fenceMode = fenceMode;
    }

    @Override
    public Object execute() throws CommandException {
        String id = getConfigurationId(getConfigurationName());
        soap("ConfigurationDeploy", "configurationId", id, "isCached", "false",
                "fenceMode", String.valueOf(fenceMode));
        println("Deployed configuration " + getConfigurationName() + " (" + id + ")");
        return null;
    }
}
