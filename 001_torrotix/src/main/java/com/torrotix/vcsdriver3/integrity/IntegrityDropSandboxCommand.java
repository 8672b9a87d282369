/*
 * Runs si dropsandbox on the sandbox file in the work directory and prints the output; the result
 * is always null.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Drops the sandbox in the work directory, deleting its files as the delete method says (none,
 * members or all).
 */
public class IntegrityDropSandboxCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String deleteMethod;

    public IntegrityDropSandboxCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newSiCommandLine("dropsandbox");
        // A null or empty deleteMethod becomes "none"; any other value is passed through
        // unchecked.
        commandLine.addArgument("--delete=" + (deleteMethod == null || deleteMethod.length() == 0 ? "none" : deleteMethod));
        // Confirmation is answered yes up front, since the command runs with --batch and no prompt
        // is answered interactively.
        commandLine.addArgument("--forceConfirm=yes");
        commandLine.addArgument(getSandboxFile().getAbsolutePath());
        println(run(commandLine));
        return null;
    }

    public void setDeleteMethod(String deleteMethod) {
        this.deleteMethod = deleteMethod;
    }
}
