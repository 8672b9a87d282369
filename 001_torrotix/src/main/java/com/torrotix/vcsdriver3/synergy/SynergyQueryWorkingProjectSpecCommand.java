/*
 * Builds a ccm query for working projects that have the name part of the spec, adding an owner
 * condition only when a non-empty username is set. It runs the query and returns the first
 * non-blank output line, trimmed, or null when every line is blank. The -f %objectname format asks
 * ccm to print object names.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Finds the user's working project of the project spec's name.
 *
 * The result is the working project's spec (name~version), or null when the user has none.
 */
public class SynergyQueryWorkingProjectSpecCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    private VString username;

    public SynergyQueryWorkingProjectSpecCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String spec = getSpec();
        // A spec such as app~1.0 gives the name app; with no tilde, or a tilde at index 0, the
        // whole spec is used as the name.
        int tilde = spec.indexOf('~');
        String name = tilde > 0 ? spec.substring(0, tilde) : spec;
        StringBuilder query = new StringBuilder("type='project' and status='working' and name='").append(name).append("'");
        if (username != null && !username.isEmpty()) {
            query.append(" and owner='").append(username.getResolvedStr()).append("'");
        }
        CommandLine commandLine = newCcmCommandLine("query");
        commandLine.addArgument(query.toString());
        commandLine.addArgument("-u");
        commandLine.addArgument("-f", "%objectname");
        String result = null;
        // Only the first non-blank line is kept; any further matches are ignored.
        for (String line : run(commandLine).split("\r?\n")) {
            if (line.trim().length() > 0) {
                result = line.trim();
                break;
            }
        }
        println("Working project: " + result);
        return result;
    }

    public void setUsername(VString username) {
        this.username = username;
    }
}
