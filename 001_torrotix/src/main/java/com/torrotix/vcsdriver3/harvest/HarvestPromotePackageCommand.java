package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Promotes the packages from the state to the next one (hpp).
 */
public class HarvestPromotePackageCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private String[] packageNameArray;

    public HarvestPromotePackageCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (packageNameArray == null || packageNameArray.length == 0) {
            throw new CommandException("No packages given");
        }
        CommandLine commandLine = newHarvestCommandLine("hpp");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-pn", processName);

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
