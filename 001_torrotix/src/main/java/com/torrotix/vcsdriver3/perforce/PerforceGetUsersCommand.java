/*
 * Reads the changes submitted to the client's view without describing their files, so only one p4
 * changes runs, and returns summarizeUsers' result. The server time zone, or the hour difference
 * when no zone is set, moves the date range onto the server clock.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;

import java.util.Set;
import java.util.TimeZone;

/**
 * Reads who submitted changes to the client's view within the date range.
 */
public class PerforceGetUsersCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private double timezoneDifference;
    private TimeZone serverTimezone;

    public PerforceGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readChanges(serverTimezone, timezoneDifference, false));
    }

    public void setTimezoneDifference(double timezoneDifference) {
        this.timezoneDifference = timezoneDifference;
    }

    public void setServerTimezone(TimeZone serverTimezone) {
        this.serverTimezone = serverTimezone;
    }
}
