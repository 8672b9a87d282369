/*
 * Runs accurev pop for the stream into the work directory, or the current directory when none is
 * set, and prints the output.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Copies the stream's files into the work directory, overwriting what is there.
 */
public class AccurevPopCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String streamName;

    public AccurevPopCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newAccurevCommandLine("pop");
        commandLine.addArgument("-O");
        commandLine.addArgument("-R");
        commandLine.addArgument("-v", streamName);
        // The same absolute directory is given as -L and passed to run, and "." is the last
        // argument after it.
        commandLine.addArgument("-L", dir.getAbsolutePath());
        commandLine.addArgument(".");
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
}
