package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the promotions to the stream within the date range, writes them to the change log file
 * and returns the summary.
 */
public class AccurevGetChangelogCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String streamName;

    public AccurevGetChangelogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readHistory(streamName));
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
