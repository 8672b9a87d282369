/*
 * Looks up the configuration id by the inherited configuration name and asks the
 * ConfigurationClone operation to copy it under cloneConfigurationName. It returns the trimmed
 * result text as the new id.
 */
package com.torrotix.infrastructuredriver3.labmanager;

import com.torrotix.command.CommandException;

import java.util.Set;

import org.jdom.Element;

/**
 * Clones a configuration under a new name; returns the new configuration's id.
 */
public class VMWareLabManagerCloneConfigurationCommand extends VMWareLabManagerCommand {

    private static final long serialVersionUID = 1L;

    private String cloneConfigurationName;

    public VMWareLabManagerCloneConfigurationCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public String getCloneConfigurationName() {
        return cloneConfigurationName;
    }

    public void setCloneConfigurationName(String cloneConfigurationName) {
        this.cloneConfigurationName = cloneConfigurationName;
    }

    @Override
    public Object execute() throws CommandException {
        String id = getConfigurationId(getConfigurationName());
        Element result = soap("ConfigurationClone", "configurationId", id,
                "newWorkspaceName", cloneConfigurationName);
        // The id is null when the response has no result element; it is still printed and
        // returned, not treated as a failure.
        String cloneId = result == null ? null : result.getTextTrim();
        println("Cloned configuration " + getConfigurationName() + " to " + cloneConfigurationName + " (" + cloneId + ")");
        return cloneId;
    }
}
