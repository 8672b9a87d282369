/*
 * Runs tf workspace /new with the workspace name, adding the server or collection argument when a
 * server URL is set, prints the output and returns null.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Creates the workspace on the server.
 */
public class TfsCreateWorkspaceCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    public TfsCreateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newTfCommandLine("workspace");
        commandLine.addArgument("/new");
        commandLine.addArgument(workspaceName);
        addServer(commandLine);
        println(run(commandLine));
        return null;
    }
}
