/*
 * Runs a single hco browse checkout of the view path into the work directory, or into the current
 * directory when none is set. It recurses and passes the file patterns, or "*" when there are
 * none, after -s.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Checks the view path out for browsing into the work directory (hco -br): the snapshot when one is
 * given, else the versions of the state (of the package only, when asked).
 */
public class HarvestPopulateWorkspaceCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private String snapshot;
    private String dirStructArg;
    private boolean useOnlyPackageVersions;

    public HarvestPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newHarvestCommandLine("hco");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-vp", viewPath);
        addOption(commandLine, "-pn", processName);
        addOption(commandLine, "-ss", snapshot);
        // With the flag set, -po is added even when no package name is set, because addOption
        // drops only the -p pair.
        if (useOnlyPackageVersions) {
            addOption(commandLine, "-p", packageName);
            commandLine.addArgument("-po");
        }
        // The absolute path is passed so the checkout target does not depend on the directory the
        // process runs in.
        commandLine.addArgument("-cp", dir.getAbsolutePath());
        commandLine.addArgument("-br");
        commandLine.addArgument("-r");
        // A null or blank dirStructArg falls back to "-op pc". The string is split on whitespace
        // so each word becomes its own argument; for example, " -op  pc " becomes "-op" and "pc".
        String structure = dirStructArg != null && dirStructArg.trim().length() > 0 ? dirStructArg.trim() : "-op pc";
        for (String arg : structure.split("\\s+")) {
            commandLine.addArgument(arg);
        }
        commandLine.addArgument("-s");
        addFilePatterns(commandLine);
        runWithLog(commandLine);
        return null;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public void setDirStructArg(String dirStructArg) {
        this.dirStructArg = dirStructArg;
    }

    public void setUseOnlyPackageVersions(boolean useOnlyPackageVersions) {
        this.useOnlyPackageVersions = useOnlyPackageVersions;
    }
}
