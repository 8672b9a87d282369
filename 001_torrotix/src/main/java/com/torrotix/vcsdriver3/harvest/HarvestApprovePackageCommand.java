/*
 * Approves or rejects Harvest packages with one hap command, runs it through runWithLog and
 * returns null.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Approves (or rejects) the packages in the state (hap).
 */
public class HarvestApprovePackageCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private String[] packageNameArray;
    private boolean rejected;
    private String comment;

    public HarvestApprovePackageCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newPackageCommandLine("hap", packageNameArray);
        // The two flags exclude each other: rejected true sends only -rej, and false sends only
        // -a.
        if (rejected) {
            commandLine.addArgument("-rej");
        }
        else {
            commandLine.addArgument("-a");
        }
        // The comment is added through the inherited addOption under -c.
        addOption(commandLine, "-c", comment);
        // -p is followed by every package name as a separate argument, in array order.
        commandLine.addArgument("-p");
        for (String pkg : packageNameArray) {
            commandLine.addArgument(pkg);
        }
        runWithLog(commandLine);
        return null;
    }

    public void setPackageNameArray(String[] packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
