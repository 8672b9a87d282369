/*
 * Switches the clone in the work directory to a given commit, tag or branch with git checkout -f,
 * prints git's output and returns null.
 */
package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Checks out the revision (a commit, tag or branch), discarding local changes.
 */
public class GitCheckoutCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    private String revision;

    public GitCheckoutCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty revision fails before git starts.
        if (revision == null || revision.length() == 0) {
            throw new CommandException("No revision to check out");
        }
        CommandLine commandLine = newGitCommandLine("checkout");
        // With -f, git overwrites local modifications instead of refusing the switch.
        commandLine.addArgument("-f");
        commandLine.addArgument(revision);
        println(run(commandLine));
        return null;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
