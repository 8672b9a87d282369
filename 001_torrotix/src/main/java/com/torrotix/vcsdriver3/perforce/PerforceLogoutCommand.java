/*
 * Logs the session out of the server, then removes the ticket file that the login stored in the
 * shared ticketFile field.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Logs out of the server and deletes the ticket file of the login.
 */
public class PerforceLogoutCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    public PerforceLogoutCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The logout command line comes from newP4CommandLine, so it carries the same connection
        // settings as the earlier commands.
        CommandLine commandLine = newP4CommandLine("logout");
        try {
            println(run(commandLine));
        }
        finally {
            if (ticketFile != null && ticketFile.length() > 0) {
                new File(ticketFile).delete();
            }
        }
        return null;
    }
}
