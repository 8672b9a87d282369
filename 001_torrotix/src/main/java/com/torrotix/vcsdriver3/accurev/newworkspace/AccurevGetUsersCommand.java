/*
 * Reads the promotion history of the stream name set beforehand through readHistory, and returns
 * whatever summarizeUsers makes of it.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads who promoted to the stream within the date range.
 */
public class AccurevGetUsersCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String streamName;

    public AccurevGetUsersCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return summarizeUsers(readHistory(streamName));
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
