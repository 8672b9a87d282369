/*
 * Requires a label, then runs tf label recursively on the server path at version W, the
 * workspace's versions, from a directory under the work directory. A comment is added when a
 * message is set.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Labels the versions of the module's server path the workspace holds (in the directory offset
 * below the work directory).
 */
public class TfsLabelCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    private String message;
    private String directoryOffset;

    public TfsLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        // Falls back to the current directory when no work directory is set, and appends the
        // offset only when it is non-empty. No server or workspace argument is added here, unlike
        // in the remote label command.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        if (directoryOffset != null && directoryOffset.length() > 0) {
            dir = new File(dir, directoryOffset);
        }
        CommandLine commandLine = newTfCommandLine("label");
        commandLine.addArgument(label);
        commandLine.addArgument(serverPath);
        commandLine.addArgument("/recursive");
        commandLine.addArgument("/version:W");
        if (message != null && message.length() > 0) {
            commandLine.addArgument("/comment:" + message);
        }
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDirectoryOffset(String directoryOffset) {
        this.directoryOffset = directoryOffset;
    }
}
