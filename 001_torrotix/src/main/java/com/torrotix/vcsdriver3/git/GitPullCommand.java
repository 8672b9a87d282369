package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Fetches the branches and tags of the remote into the clone's remote-tracking branches, and
 * fast-forwards the checked-out branch, when one is checked out, to its upstream.
 */
public class GitPullCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    public GitPullCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine fetch = newGitCommandLine("fetch");
        fetch.addArgument("--tags");
        fetch.addArgument(getRemote());
        fetch.addArgument("+refs/heads/*:refs/remotes/origin/*");
        println(run(fetch));

        CommandLine branch = newGitCommandLine("symbolic-ref");
        branch.addArgument("-q");
        branch.addArgument("HEAD");
        String head = run(branch, getWorkDirFile(), null, false).trim();
        if (getExitCode() == 0 && head.length() > 0) {
            CommandLine merge = newGitCommandLine("merge");
            merge.addArgument("--ff-only");
            merge.addArgument("@{upstream}");
            println(run(merge));
        }
        return null;
    }
}
