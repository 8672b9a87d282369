/*
 * Runs ccm reconfigure -p on the spec's project, adding -r when the recursive flag is set, prints
 * the tool output and returns null.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Reconfigures the project (with its subprojects when recursive).
 */
public class SynergyReconfigureCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergyReconfigureCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCcmCommandLine("reconfigure");
        commandLine.addArgument("-p", getSpec());
        // recursive is not declared here; it comes from the superclass.
        if (recursive) {
            commandLine.addArgument("-r");
        }
        println(run(commandLine));
        return null;
    }
}
