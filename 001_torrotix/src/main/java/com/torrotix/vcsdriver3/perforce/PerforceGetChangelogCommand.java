package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;

import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the changes submitted to the client's view within the date range, with their files,
 * writes them to the change log file and returns the summary.
 */
public class PerforceGetChangelogCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private double timezoneDifference;
    private TimeZone serverTimezone;

    public PerforceGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readChanges(serverTimezone, timezoneDifference, true));
    }

    public void setTimezoneDifference(double timezoneDifference) {
        this.timezoneDifference = timezoneDifference;
    }

    public void setServerTimezone(TimeZone serverTimezone) {
        this.serverTimezone = serverTimezone;
    }
}
