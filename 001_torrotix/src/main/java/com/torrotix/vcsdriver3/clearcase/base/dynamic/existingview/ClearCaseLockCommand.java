/*
 * Builds one cleartool call from a subcommand that is fixed at construction, adds each object from
 * setLockObjectArray, runs it in the view directory and prints its output. The unlock subclass
 * reuses this whole flow by passing a different subcommand.
 */
package com.torrotix.vcsdriver3.clearcase.base.dynamic.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Locks the objects (VOBs, branch types, elements ...).
 */
public class ClearCaseLockCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    /** the cleartool subcommand: lock, or unlock for the unlock command */
    private final String subcommand;
    private String[] lockObjectArray;

    public ClearCaseLockCommand(Set<String> secureValues) {
        this(secureValues, "lock");
    }

    /**
     * Lets subclasses choose the subcommand; ClearCaseUnlockCommand passes unlock here.
     */
    protected ClearCaseLockCommand(Set<String> secureValues, String subcommand) {
        super(secureValues);
        this.subcommand = subcommand;
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty array fails before cleartool runs; for example, an unset array gives "No
        // objects to lock".
        if (lockObjectArray == null || lockObjectArray.length == 0) {
            throw new CommandException("No objects to " + subcommand);
        }
        CommandLine commandLine = newCleartoolCommandLine(subcommand);
        for (String object : lockObjectArray) {
            commandLine.addArgument(object);
        }
        // Objects keep the order of the array and are passed as separate arguments to a single
        // call.
        println(run(commandLine, getViewDir(), null, true));
        return null;
    }

    public void setLockObjectArray(String[] lockObjectArray) {
        this.lockObjectArray = lockObjectArray;
    }
}
