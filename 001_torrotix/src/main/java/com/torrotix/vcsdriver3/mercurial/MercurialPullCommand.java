package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Pulls the change sets of the repository URL (of the clone's default path when none is given).
 */
public class MercurialPullCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    public MercurialPullCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newHgCommandLine("pull");
        if (getRepoUrl() != null && getRepoUrl().length() > 0) {
            commandLine.addArgument(getRepoUrl());
        }
        println(run(commandLine));
        return null;
    }
}
