/*
 * Reverses a release by passing an un-release command for the current build life's version to the
 * step's executor.
 */
package com.torrotix.anthill3.step.version;

import com.torrotix.anthill3.command.version.UnReleaseVersionCommand;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.version.stepconfig.UnReleaseVersionStepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

public class UnReleaseVersionStep extends Step {
    
    /**
     * Nothing is read from the config; the version is taken from the current build life each time
     * perform runs.
     */
    public UnReleaseVersionStep(UnReleaseVersionStepConfig stepconfig) {
    }
    
    public void perform() throws CommandException {
        Version version = BuildLifeLookup.getCurrent().getVersion();
        
        UnReleaseVersionCommand command = new UnReleaseVersionCommand(
                ParameterResolver.getSecurePropertyValues(), version);
        
        // The display name ends with the version string, such as "UnRelease Version - 1.2".
        getExecutor().execute(command, "UnRelease Version - " + version.getVersionStr());
    }
}
