/*
 * Runs ccm reconfigure_properties -refresh on the spec, prints the tool's output and returns null.
 * The spec is passed as a bare trailing argument, not after -p as in the reconfigure and sync
 * commands.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Refreshes the project's reconfigure properties (its baseline and tasks) from its release and
 * purpose.
 */
public class SynergyReconfigurePropertiesCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergyReconfigurePropertiesCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCcmCommandLine("reconfigure_properties");
        commandLine.addArgument("-refresh");
        commandLine.addArgument(getSpec());
        println(run(commandLine));
        return null;
    }
}
