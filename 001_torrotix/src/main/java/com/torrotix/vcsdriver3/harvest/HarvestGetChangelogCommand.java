package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;

import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * Reads the versions of the view path created within the date range, writes them to the change
 * log file and returns the summary.
 */
public class HarvestGetChangelogCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private SimpleDateFormat revisionDateFormat;

    public HarvestGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readVersions(revisionDateFormat));
    }

    public void setRevisionDateFormat(SimpleDateFormat revisionDateFormat) {
        this.revisionDateFormat = revisionDateFormat;
    }
}
