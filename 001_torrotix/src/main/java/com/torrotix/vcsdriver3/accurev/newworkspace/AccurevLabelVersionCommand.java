/*
 * Runs accurev mksnap to make a snapshot named by the label on the stream, taken at the set date
 * or at "now", and prints the output.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Labels the stream by a snapshot of it at the date (now when no date is given).
 */
public class AccurevLabelVersionCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private Date date;
    private String label;
    private String streamName;

    public AccurevLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty label fails here, before accurev is run. The stream name is not checked.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newAccurevCommandLine("mksnap");
        commandLine.addArgument("-s", label);
        commandLine.addArgument("-b", streamName);
        // Leaving the date null gives "now"; any other date goes through toAccurevDate.
        commandLine.addArgument("-t", date == null ? "now" : toAccurevDate(date));
        println(run(commandLine));
        return null;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
