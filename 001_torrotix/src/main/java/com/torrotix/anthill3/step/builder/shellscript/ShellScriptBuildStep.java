/*
 * Runs a shell-script build on the step's agent. perform first requires a working directory path,
 * then turns the step's builder configuration and that path into a build command. It hands the
 * command to the step executor under the name "shell-command".
 */
package com.torrotix.anthill3.step.builder.shellscript;

import com.torrotix.anthill3.command.builders.shellscript.ShellScriptCommandBuilder;
import com.torrotix.anthill3.domain.builder.shellscript.ShellScriptBuilder;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.builder.BuildStep;
import com.torrotix.command.CommandException;
import com.torrotix.drivers.builders.shellscript.ShellScriptBuildCommand;

public class ShellScriptBuildStep extends BuildStep {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 359178429614429712L;

        
    public ShellScriptBuilder getShellScriptBuilder() {
        // The cast throws ClassCastException if the step was set up with a builder of another
        // kind.
        return (ShellScriptBuilder) getBuilder();
    }

    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    public void perform() throws CommandException {
    	ShellScriptCommandBuilder cmdBuilder = new ShellScriptCommandBuilder();
        
    	// The path is checked before building the command because the command builder receives it
    	// directly.
    	if (WorkDirPath.getPath() == null) {
    	    throw new CommandException("A working directory must be set for this workflow");
        }
    	
    	ShellScriptBuildCommand command = cmdBuilder.buildShellScriptBuildCommand(getShellScriptBuilder(), WorkDirPath.getPath());
        getExecutor().execute(command, "shell-command", getAgent());
    }
}
