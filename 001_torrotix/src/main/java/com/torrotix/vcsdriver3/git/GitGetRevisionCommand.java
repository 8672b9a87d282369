package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Finds the newest commit of the remote's default branch (of HEAD when the clone has no remote)
 * made at or before the end date.
 *
 * The result is the commit hash, or null when there is none.
 */
public class GitGetRevisionCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    public GitGetRevisionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine verify = newGitCommandLine("rev-parse");
        verify.addArgument("-q");
        verify.addArgument("--verify");
        verify.addArgument("refs/remotes/origin/HEAD");
        run(verify, getWorkDirFile(), null, false);
        String ref = getExitCode() == 0 ? "refs/remotes/origin/HEAD" : "HEAD";

        CommandLine commandLine = newGitCommandLine("rev-list");
        commandLine.addArgument("-n");
        commandLine.addArgument("1");
        if (getEndDate() != null) {
            commandLine.addArgument("--before=" + toGitDate(getEndDate()));
        }
        commandLine.addArgument(ref);
        String output = run(commandLine).trim();
        String result = output.length() > 0 ? output : null;
        println("revision: " + result);
        return result;
    }
}
