package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Updates the workspace in the work directory; with overwrite, also restores every file to the
 * backing version, discarding local changes.
 */
public class AccurevUpdateWorkspaceCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    private boolean overwrite;

    public AccurevUpdateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        println(run(newAccurevCommandLine("update")));
        if (overwrite) {
            CommandLine pop = newAccurevCommandLine("pop");
            pop.addArgument("-O");
            pop.addArgument("-R");
            pop.addArgument(".");
            println(run(pop));
        }
        return null;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
