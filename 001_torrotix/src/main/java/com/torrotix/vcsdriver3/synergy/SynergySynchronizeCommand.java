/*
 * Runs ccm sync -p on the spec's project, adding -r when the inherited recursive flag is set,
 * prints the tool output and returns null.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Synchronizes the project's work area with the database (with its subprojects when recursive).
 */
public class SynergySynchronizeCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergySynchronizeCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCcmCommandLine("sync");
        commandLine.addArgument("-p", getSpec());
        if (recursive) {
            commandLine.addArgument("-r");
        }
        println(run(commandLine));
        return null;
    }
}
