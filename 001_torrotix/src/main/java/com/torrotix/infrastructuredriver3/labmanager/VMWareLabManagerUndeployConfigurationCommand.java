/*
 * Undeploys the named configuration by resolving its name to an id, sending a
 * ConfigurationUndeploy SOAP call with that id, and printing the name and id; execute always
 * returns null.
 */
package com.torrotix.infrastructuredriver3.labmanager;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Undeploys a configuration.
 */
public class VMWareLabManagerUndeployConfigurationCommand extends VMWareLabManagerCommand {

    private static final long serialVersionUID = 1L;

    public VMWareLabManagerUndeployConfigurationCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String id = getConfigurationId(getConfigurationName());
        soap("ConfigurationUndeploy", "configurationId", id);
        println("Undeployed configuration " + getConfigurationName() + " (" + id + ")");
        return null;
    }
}
