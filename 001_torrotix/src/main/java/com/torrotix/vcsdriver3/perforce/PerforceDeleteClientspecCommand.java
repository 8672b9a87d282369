/*
 * Deletes a client spec with p4 client -d, naming it by clientspecNameScript when that is not
 * empty, else by the client setting. It prints p4's output and returns null.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Deletes the client spec of the given name.
 */
public class PerforceDeleteClientspecCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private String clientspecNameScript;

    public PerforceDeleteClientspecCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String name = clientspecNameScript != null && clientspecNameScript.length() > 0 ? clientspecNameScript : client;
        CommandLine commandLine = newP4CommandLine("client");
        // -d goes before the name, since p4 client takes its options ahead of the client argument.
        commandLine.addArgument("-d");
        commandLine.addArgument(name);
        println(run(commandLine));
        return null;
    }

    public void setClientspecNameScript(String clientspecNameScript) {
        this.clientspecNameScript = clientspecNameScript;
    }
}
