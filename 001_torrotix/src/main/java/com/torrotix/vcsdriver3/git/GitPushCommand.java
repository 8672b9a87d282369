package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Pushes the tags of the clone to the remote (replacing tags of the same name when forced).
 */
public class GitPushCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    private boolean force;

    public GitPushCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newGitCommandLine("push");
        if (force) {
            commandLine.addArgument("--force");
        }
        commandLine.addArgument(getRemote());
        commandLine.addArgument("--tags");
        println(run(commandLine));
        return null;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
