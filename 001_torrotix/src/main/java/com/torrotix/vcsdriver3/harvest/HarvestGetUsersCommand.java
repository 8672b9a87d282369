/*
 * Reports who created versions of the view path: readVersions runs hsv and groups the report lines
 * into change sets by package and creator, and summarizeUsers builds the result from those sets.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;

import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * Reads who created versions of the view path within the date range.
 */
public class HarvestGetUsersCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    /**
     * Passed to readVersions; when null, dates are read as MM/dd/yyyy HH:mm:ss in the configured
     * time zone.
     */
    private SimpleDateFormat revisionDateFormat;

    public HarvestGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readVersions(revisionDateFormat));
    }

    public void setRevisionDateFormat(SimpleDateFormat revisionDateFormat) {
        this.revisionDateFormat = revisionDateFormat;
    }
}
