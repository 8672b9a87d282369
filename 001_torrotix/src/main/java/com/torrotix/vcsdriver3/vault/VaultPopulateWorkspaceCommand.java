/*
 * Fetches the repository path into a local directory through one of three Vault command lines:
 * GETVERSION when a version is set, GETLABEL when only a label is set, and GET otherwise. The
 * chosen line runs from that same directory, and its output is printed.
 */
package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Gets the repository path into the work directory: the version when one is given, else the
 * label's, else the newest.
 */
public class VaultPopulateWorkspaceCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    private String version;
    private String label;

    public VaultPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // With no work directory the process's current directory is used, and getAbsolutePath
        // turns it into a full path for every branch below.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine;
        // The version wins over the label. An empty string counts as unset, so a version of ""
        // with label "b1" takes the label branch.
        if (version != null && version.length() > 0) {
            commandLine = newVaultCommandLine("GETVERSION");
            // The version branch passes the overwrite merge option, as the newest-version branch
            // does. The label branch does not pass it.
            commandLine.addArgument("-merge", "overwrite");
            commandLine.addArgument(version);
            commandLine.addArgument(getPath());
            commandLine.addArgument(dir.getAbsolutePath());
        }
        else if (label != null && label.length() > 0) {
            commandLine = newVaultCommandLine("GETLABEL");
            // The directory goes in through -labelworkingfolder here, not as a trailing argument.
            commandLine.addArgument("-labelworkingfolder", dir.getAbsolutePath());
            commandLine.addArgument(getPath());
            commandLine.addArgument(label);
        }
        else {
            commandLine = newVaultCommandLine("GET");
            commandLine.addArgument("-merge", "overwrite");
            commandLine.addArgument("-destpath", dir.getAbsolutePath());
            commandLine.addArgument(getPath());
        }
        // The process runs in the same directory that the command line names as its target.
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
