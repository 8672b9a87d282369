/*
 * Makes sure a clone of the repository URL exists under the work directory, in a folder with the
 * given name. When that folder already holds a .git entry it only reports this and returns FALSE.
 * Otherwise it runs git clone from the work directory and, when a revision is set, git checkout
 * inside the new clone, and returns TRUE.
 */
package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Clones the repository into a directory of the repository's name below the work directory,
 * unless a clone is already there.
 *
 * The result is Boolean.TRUE when it cloned, Boolean.FALSE when the clone existed.
 */
public class GitCloneRepositoryCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    private String repositoryName;
    private String revision;

    public GitCloneRepositoryCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Both the URL and the folder name are required; a null or empty value for either throws
        // before any git call.
        if (getRepoUrl() == null || getRepoUrl().length() == 0) {
            throw new CommandException("No repository URL to clone");
        }
        if (repositoryName == null || repositoryName.length() == 0) {
            throw new CommandException("No repository name to clone into");
        }
        // Work directory /w with name "app" puts the clone at /w/app; with no work directory, the
        // clone goes under the current directory.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        File clone = new File(dir, repositoryName);
        Boolean result;
        // Only the .git entry is checked, so a folder without one is not treated as an existing
        // clone.
        if (new File(clone, ".git").exists()) {
            println("Repository " + clone.getAbsolutePath() + " already cloned");
            result = Boolean.FALSE;
        }
        else {
            CommandLine commandLine = newGitCommandLine("clone");
            commandLine.addArgument(getRepoUrl());
            commandLine.addArgument(repositoryName);
            // The clone runs in the parent directory, because the target folder is what git clone
            // creates.
            println(run(commandLine, dir, null, true));
            // The revision is checked out only after a fresh clone; an existing clone stays on
            // whatever it already has checked out.
            if (revision != null && revision.length() > 0) {
                CommandLine checkout = newGitCommandLine("checkout");
                checkout.addArgument(revision);
                // This runs inside the new clone, so the checkout acts on that repository.
                println(run(checkout, clone, null, true));
            }
            result = Boolean.TRUE;
        }
        return result;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
