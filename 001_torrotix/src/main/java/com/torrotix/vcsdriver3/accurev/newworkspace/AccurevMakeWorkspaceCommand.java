/*
 * Runs accurev mkws to make the named workspace on the stream, with its location set to the work
 * directory, and prints the output.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Makes a workspace on the stream, located in the work directory.
 */
public class AccurevMakeWorkspaceCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String streamName;
    private String workspaceName;

    public AccurevMakeWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("mkws");
        commandLine.addArgument("-w", workspaceName);
        commandLine.addArgument("-b", streamName);
        // With no work directory the current directory "." is used. Its absolute path becomes the
        // -l location, and the same directory is passed to run.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        commandLine.addArgument("-l", dir.getAbsolutePath());
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }
}
