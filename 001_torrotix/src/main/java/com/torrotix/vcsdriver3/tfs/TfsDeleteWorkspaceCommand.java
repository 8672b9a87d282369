/*
 * Runs tf workspace /delete for the workspace name, adding /server: or /collection: only when a
 * server URL is set, prints the tool output and returns null.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Deletes the workspace on the server.
 */
public class TfsDeleteWorkspaceCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    public TfsDeleteWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newTfCommandLine("workspace");
        commandLine.addArgument("/delete");
        commandLine.addArgument(workspaceName);
        addServer(commandLine);
        println(run(commandLine));
        return null;
    }
}
