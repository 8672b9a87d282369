/*
 * Runs si resync recursively on the sandbox in the work directory, overwriting changed working
 * files and answering prompts with yes. It then prints the output and returns null.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Resynchronizes the sandbox in the work directory with the project, overwriting local changes.
 */
public class IntegrityUpdateSandboxCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    public IntegrityUpdateSandboxCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newSiCommandLine("resync");
        commandLine.addArgument("--recurse");
        commandLine.addArgument("--overwriteChanged");
        commandLine.addArgument("--forceConfirm=yes");
        // The sandbox is named by its absolute path, so the target does not depend on the current
        // directory of the si process.
        commandLine.addArgument("--sandbox=" + getSandboxFile().getAbsolutePath());
        println(run(commandLine));
        return null;
    }
}
