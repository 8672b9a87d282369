/*
 * Runs hg update -C, which throws away uncommitted local changes, to the revision set through
 * setRevision. It prints hg's output and returns null.
 */
package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Updates the working directory to the revision (to the tip when none is given), discarding local
 * changes.
 */
public class MercurialUpdateCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    private String revision;

    public MercurialUpdateCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newHgCommandLine("update");
        commandLine.addArgument("-C");
        // With a null or empty revision, -r is left out and hg picks the update target itself.
        if (revision != null && revision.length() > 0) {
            commandLine.addArgument("-r", revision);
        }
        println(run(commandLine));
        return null;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
