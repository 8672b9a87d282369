/*
 * Checks out the view path's files for update into the work directory with one hco command. It
 * reuses the inherited state, view path, package and process settings, runs the command through
 * runWithLog and returns null.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Checks the view path's files out for update into the work directory (hco -up), reserving them for
 * the package.
 */
public class HarvestCheckOutForUpdateCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    public HarvestCheckOutForUpdateCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Same client path rule as check-in: the work directory, or the current directory when
        // none is set, sent as an absolute path.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newHarvestCommandLine("hco");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-vp", viewPath);
        addOption(commandLine, "-p", packageName);
        addOption(commandLine, "-pn", processName);
        commandLine.addArgument("-cp", dir.getAbsolutePath());
        // -up selects check-out for update; -r and -s follow, and the file patterns close the
        // command line.
        commandLine.addArgument("-up");
        commandLine.addArgument("-r");
        commandLine.addArgument("-s");
        addFilePatterns(commandLine);
        runWithLog(commandLine);
        return null;
    }
}
