/*
 * Checks files from the work directory into Harvest with one hci command. It uses the inherited
 * state, view path, package and process settings, runs the command through runWithLog and returns
 * null.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Checks the work directory's files in to the view path for the package (hci), adding new files
 * and releasing the reservations.
 */
public class HarvestCheckInCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    public HarvestCheckInCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // With no work directory, the current directory becomes the client path, and it is passed
        // as an absolute path.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newHarvestCommandLine("hci");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-vp", viewPath);
        addOption(commandLine, "-p", packageName);
        addOption(commandLine, "-pn", processName);
        commandLine.addArgument("-cp", dir.getAbsolutePath());
        commandLine.addArgument("-ur");
        commandLine.addArgument("-if", "ne");
        commandLine.addArgument("-s");
        // The file patterns are appended last, after every flag.
        addFilePatterns(commandLine);
        runWithLog(commandLine);
        return null;
    }
}
