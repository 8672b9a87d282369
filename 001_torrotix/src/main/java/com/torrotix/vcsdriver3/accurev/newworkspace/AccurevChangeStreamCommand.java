/*
 * Builds and runs an accurev chstream call for one stream from the values set on the command. The
 * backing stream and time options are added only when those values are present, and what accurev
 * wrote is printed.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Changes the stream's backing stream and, when a date is given, makes it a time-based stream.
 */
public class AccurevChangeStreamCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private Date date;
    private String backingStreamName;
    private String streamName;

    public AccurevChangeStreamCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("chstream");
        commandLine.addArgument("-s", streamName);
        // A null or empty backing stream name leaves -b off entirely, so accurev is not asked to
        // change the backing stream.
        if (backingStreamName != null && backingStreamName.length() > 0) {
            commandLine.addArgument("-b", backingStreamName);
        }
        // Without a date no -t option is passed at all; with one, toAccurevDate writes the date in
        // local time.
        if (date != null) {
            commandLine.addArgument("-t", toAccurevDate(date));
        }
        println(run(commandLine));
        return null;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setBackingStreamName(String backingStreamName) {
        this.backingStreamName = backingStreamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
