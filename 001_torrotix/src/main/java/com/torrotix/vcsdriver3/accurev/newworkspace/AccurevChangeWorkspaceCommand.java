/*
 * Runs accurev chws for the named workspace and prints the output. The backing stream and the work
 * directory's location are added only when they are set.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Points the workspace at the work directory and, when one is given, at a new backing stream.
 */
public class AccurevChangeWorkspaceCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private String backingStream;
    private String workspace;

    public AccurevChangeWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("chws");
        commandLine.addArgument("-w", workspace);
        // A null or empty backing stream leaves -b off instead of passing an empty value.
        if (backingStream != null && backingStream.length() > 0) {
            commandLine.addArgument("-b", backingStream);
        }
        // The location is passed as an absolute path, so it does not depend on the directory
        // accurev runs in.
        if (getWorkDirFile() != null) {
            commandLine.addArgument("-l", getWorkDirFile().getAbsolutePath());
        }
        println(run(commandLine));
        return null;
    }

    public void setBackingStream(String backingStream) {
        this.backingStream = backingStream;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }
}
