/*
 * Runs a Visual Studio build on the step's agent, following the same pattern as the shell-script
 * step. perform requires a working directory, builds the command from the step's VSBuilder and
 * that path, and executes it under the name "vs-build".
 */
package com.torrotix.anthill3.step.builder.vs;

import com.torrotix.anthill3.command.builders.vs.VSCommandBuilder;
import com.torrotix.anthill3.domain.builder.vs.VSBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.drivers.builders.vs.VSBuildCommand;

public class VSBuildStep extends BuildStep {
    
    // Public ===================================================================
    public VSBuilder getVSBuilder() {
        // The cast throws ClassCastException if the configured builder is not a VSBuilder.
        return (VSBuilder) getBuilder();
    }
 
    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {
        VSCommandBuilder buildCommandBuilder = new VSCommandBuilder();
        // A missing working directory fails the step before any command is built or sent to the
        // agent.
        if (WorkDirPath.getPath() == null) {
            throw new CommandException("A working directory must be set for this workflow");
        }
        
        VSBuildCommand command = buildCommandBuilder
            .buildVSBuildCommand(getVSBuilder(), WorkDirPath.getPath());
        getExecutor().execute(command, "vs-build", getAgent());
    }

}
