/*
 * Removes the work directory, together with any clones under it, through the inherited
 * deleteWorkDir; no hg command is run and the result is always null.
 */
package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Deletes the work directory and the clones in it.
 */
public class MercurialCleanupCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    public MercurialCleanupCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        deleteWorkDir();
        return null;
    }
}
