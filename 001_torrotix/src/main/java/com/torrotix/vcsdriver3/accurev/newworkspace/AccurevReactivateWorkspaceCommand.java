/*
 * Runs accurev reactivate on a workspace, passing the keyword wspace and then the workspace name,
 * and prints the output.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Reactivates a removed workspace.
 */
public class AccurevReactivateWorkspaceCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String workspaceName;

    public AccurevReactivateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("reactivate");
        commandLine.addArgument("wspace");
        // The name is a plain argument after the "wspace" keyword, not the value of an option.
        commandLine.addArgument(workspaceName);
        println(run(commandLine));
        return null;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }
}
