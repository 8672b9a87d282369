/*
 * Runs si rlog through readRevisions, which groups revisions by author and description, and
 * returns what summarizeUsers makes of those change sets.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who created member revisions of the project within the date range.
 */
public class IntegrityGetUsersCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    /**
     * When null or empty, dates are parsed as MMM d, yyyy h:mm:ss a.
     */
    private String dateFormat;

    public IntegrityGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readRevisions(dateFormat));
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
