package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Demotes the packages from the state to the previous one (hdp).
 */
public class HarvestDemotePackageCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private String[] packageNameArray;

    public HarvestDemotePackageCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (packageNameArray == null || packageNameArray.length == 0) {
            throw new CommandException("No packages given");
        }
        CommandLine commandLine = newHarvestCommandLine("hdp");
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
