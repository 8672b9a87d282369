/*
 * Runs readRevisions with the two configured date formats and returns what summarizeUsers makes of
 * the resulting change log.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.command.CommandException;
import com.torrotix.commons.util.SynchronizedDateFormat;

import java.util.Set;

/**
 * Reads who checked in within the date range.
 */
public class PVCSGetUsersCommand extends PVCSCommand {
    private static final long serialVersionUID = 1L;

    /**
     * A null format makes readRevisions use its default pattern for the dates it sends to vlog.
     */
    private SynchronizedDateFormat changelogInDateFormat;
    /**
     * A null format makes readRevisions use its default pattern for parsing the "Checked in"
     * lines.
     */
    private SynchronizedDateFormat changelogOutDateFormat;

    public PVCSGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readRevisions(changelogInDateFormat, changelogOutDateFormat));
    }

    public void setChangelogInDateFormat(SynchronizedDateFormat changelogInDateFormat) {
        this.changelogInDateFormat = changelogInDateFormat;
    }

    public void setChangelogOutDateFormat(SynchronizedDateFormat changelogOutDateFormat) {
        this.changelogOutDateFormat = changelogOutDateFormat;
    }
}
