/*
 * Runs cleartool lock or unlock on the view's stream in the view directory and prints the output.
 * The stream selector is built from the inherited streamName and projectVobName.
 */
package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Locks (or unlocks) the stream.
 */
public class ClearCaseLockUnlockStreamCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so execute unlocks unless setLock(true) is called.
     */
    private boolean lock;

    public ClearCaseLockUnlockStreamCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine(lock ? "lock" : "unlock");
        // For example, stream dev with project VOB pv gives stream:dev@pv, and with a null VOB
        // name it gives stream:dev.
        commandLine.addArgument("stream:" + (projectVobName == null ? streamName : streamName + "@" + projectVobName));
        println(run(commandLine, getViewDir(), null, true));
        return null;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
