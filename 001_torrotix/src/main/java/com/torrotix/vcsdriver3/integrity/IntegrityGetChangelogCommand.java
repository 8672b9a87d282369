package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the member revisions of the project created within the date range, writes them to the
 * change log file and returns the summary.
 */
public class IntegrityGetChangelogCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String dateFormat;

    public IntegrityGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readRevisions(dateFormat));
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
