/*
 * Runs accurev rmws for the named workspace and prints the output. The workspace name goes in as
 * the value of the -s option.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Removes (deactivates) the workspace.
 */
public class AccurevRemoveWorkspaceCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String workspaceName;

    public AccurevRemoveWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("rmws");
        commandLine.addArgument("-s", workspaceName);
        println(run(commandLine));
        return null;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }
}
