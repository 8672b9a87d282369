/*
 * Runs a NAnt build as a step: it takes the current working directory path, has a NAnt command
 * builder turn it and the step's Nant builder into a command, and gives that command to the
 * executor to run on the step's agent under the label "nant-build".
 */
package com.torrotix.anthill3.step.builder.nant;

import com.torrotix.anthill3.command.builders.nant.NantCommandBuilder;
import com.torrotix.anthill3.domain.builder.nant.NantBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.builders.nant.NantBuildCommand;

/**
 *  Adds Nant build support to an AnthillProcess.
 *
 */
public class NantBuildStep extends BuildStep {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 359178429614429712L;


    /**
     * @see com.torrotix.anthill3.step.Step#getBuilder()
     */
    public NantBuilder getNantBuilder() {
        // Throws ClassCastException when the configured builder is not a NantBuilder.
        return (NantBuilder) getBuilder();
    }


    /**
     * Performs the Step that this class represents.
     */
    @Override
    public void perform() throws CommandException {
        NantCommandBuilder cmdBuilder = new NantCommandBuilder();
        Path workDirPath = WorkDirPath.getPath();

        NantBuildCommand command = cmdBuilder.buildNantBuildCommand(getNantBuilder(), workDirPath);
        
        getExecutor().execute(command, "nant-build", getAgent());
    }
}
