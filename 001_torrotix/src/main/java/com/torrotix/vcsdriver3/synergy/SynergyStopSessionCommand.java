/*
 * Runs ccm stop with no extra arguments, prints what the tool writes and returns null; the session
 * it acts on depends on the line the inherited newCcmCommandLine builds.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Stops the session.
 */
public class SynergyStopSessionCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    public SynergyStopSessionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        println(run(newCcmCommandLine("stop")));
        return null;
    }
}
