package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Pushes the clone's change sets (such as a new tag) to the repository URL (to the clone's default
 * path when none is given). Nothing to push is no failure.
 */
public class MercurialPushCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    private boolean force;

    public MercurialPushCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newHgCommandLine("push");
        if (force) {
            commandLine.addArgument("-f");
        }
        if (getRepoUrl() != null && getRepoUrl().length() > 0) {
            commandLine.addArgument(getRepoUrl());
        }
        println(run(commandLine, getWorkDirFile(), null, false));
        // hg push exits with 1 when there was nothing to push
        if (getExitCode() > 1) {
            throw new ShellExitCodeException("hg push failed with exit code: " + getExitCode(), getExitCode());
        }
        return null;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
