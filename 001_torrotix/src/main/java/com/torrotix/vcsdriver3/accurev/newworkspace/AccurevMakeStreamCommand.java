/*
 * Runs accurev mkstream to make the named stream on the backing stream and prints the output.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Makes a stream on the backing stream.
 */
public class AccurevMakeStreamCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String backingStreamName;
    private String streamName;

    public AccurevMakeStreamCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("mkstream");
        // Both -s and -b are always added, with no null or empty check, unlike the optional -b of
        // the chstream and chws commands.
        commandLine.addArgument("-s", streamName);
        commandLine.addArgument("-b", backingStreamName);
        println(run(commandLine));
        return null;
    }

    public void setBackingStreamName(String backingStreamName) {
        this.backingStreamName = backingStreamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
