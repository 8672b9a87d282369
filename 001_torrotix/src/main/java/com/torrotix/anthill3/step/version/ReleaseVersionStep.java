/*
 * Marks the current build life's version as released by passing a release command for that version
 * to the step's executor.
 */
package com.torrotix.anthill3.step.version;

import com.torrotix.anthill3.command.version.ReleaseVersionCommand;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.version.stepconfig.ReleaseVersionStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

public class ReleaseVersionStep extends Step {
    
    /**
     * Nothing is read from the config; the version is taken from the current build life each time
     * perform runs.
     */
    public ReleaseVersionStep(ReleaseVersionStepConfig stepconfig) {
    }
    
    public void perform() throws CommandException {
        Version version = BuildLifeLookup.getCurrent().getVersion();
        
        ReleaseVersionCommand command = new ReleaseVersionCommand(
                ParameterResolver.getSecurePropertyValues(), version);
        
        // The display name ends with the version string, such as "Release Version - 1.2".
        getExecutor().execute(command, "Release Version - " + version.getVersionStr());
    }
}
