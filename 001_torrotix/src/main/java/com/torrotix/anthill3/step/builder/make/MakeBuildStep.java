/*
 * Runs a Make build as a step: it reads the current working directory path, has a Make command
 * builder combine it with the step's Make builder, and passes the resulting command to the
 * executor to run on the step's agent under the label "make-build".
 */
package com.torrotix.anthill3.step.builder.make;

import com.torrotix.anthill3.command.builders.make.MakeCommandBuilder;
import com.torrotix.anthill3.domain.builder.make.MakeBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.builders.make.MakeBuildCommand;

/**
 *  Adds Make build support to an AnthillProcess.
 *
 */
public class MakeBuildStep extends BuildStep {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 359178429614429712L;


    /**
     * @see com.torrotix.anthill3.step.Step#getBuilder()
     */
    public MakeBuilder getMakeBuilder() {
        // Throws ClassCastException if the step's configured builder is not a MakeBuilder.
        return (MakeBuilder) getBuilder();
    }


    /**
     * Performs the Step that this class represents.
     */
    @Override
    public void perform() throws CommandException {
        MakeCommandBuilder cmdBuilder = new MakeCommandBuilder();
        Path workDirPath = WorkDirPath.getPath();

        MakeBuildCommand command = cmdBuilder.buildMakeBuildCommand(getMakeBuilder(), workDirPath);
        
        getExecutor().execute(command, "make-build", getAgent());
    }
}
