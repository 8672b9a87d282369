/*
 * Runs a Groovy build as a step: once a working directory is confirmed, the step's Groovy builder
 * and that directory are turned into a command, which the executor runs on the step's agent under
 * the label "groovy-build".
 */
package com.torrotix.anthill3.step.builder.groovy;

import com.torrotix.anthill3.command.builders.groovy.GroovyCommandBuilder;
import com.torrotix.anthill3.domain.builder.groovy.GroovyBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.drivers.builders.groovy.GroovyBuildCommand;

public class GroovyBuildStep extends BuildStep {

    /**
     * @see com.torrotix.anthill3.step.Step#getBuilder()
     */
    public GroovyBuilder getGroovyBuilder() {
        return (GroovyBuilder)getBuilder();
    }


    /**
     * @see com.torrotix.anthill3.step.builder.BuildStep#perform()
     */
    @Override
    public void perform() throws CommandException {
        GroovyCommandBuilder cmdBuilder = new GroovyCommandBuilder();
        // Checked before the command is built, so a workflow without a working directory stops the
        // step with a CommandException.
        if (WorkDirPath.getPath() == null) {
            throw new CommandException("A working directory must be set for this workflow");
        }
        GroovyBuildCommand command = cmdBuilder.buildGroovyBuildCommand(getGroovyBuilder(), WorkDirPath.getPath());

        getExecutor().execute(command, "groovy-build", getAgent());
    }
}
