/*
 * Runs hpp, or hdp when a subclass passes that name, on the listed packages. newPackageCommandLine
 * adds the broker, credentials, project, state and process, each package is then appended as a
 * plain argument, and runWithLog runs the command.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Promotes the packages from the state to the next one (hpp).
 */
public class HarvestPromotePackageCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    /** the Harvest command: hpp, or hdp for the demote command */
    private final String command;
    private String[] packageNameArray;

    public HarvestPromotePackageCommand(Set<String> secureValues) {
        this(secureValues, "hpp");
    }

    protected HarvestPromotePackageCommand(Set<String> secureValues, String command) {
        super(secureValues);
        this.command = command;
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newPackageCommandLine(command, packageNameArray);
        // A null or empty array never reaches this loop, because newPackageCommandLine throws
        // first.
        for (String pkg : packageNameArray) {
            commandLine.addArgument(pkg);
        }
        runWithLog(commandLine);
        return null;
    }

    public void setPackageNameArray(String[] packageNameArray) {
        this.packageNameArray = packageNameArray;
    }
}
