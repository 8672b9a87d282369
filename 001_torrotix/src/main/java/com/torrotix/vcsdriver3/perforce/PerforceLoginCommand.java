package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Logs in to the server with the password and keeps the ticket in a new ticket file.
 *
 * The result is the path of the ticket file, for the later commands and the logout.
 */
public class PerforceLoginCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    public PerforceLoginCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File ticket;
        try {
            ticket = File.createTempFile("p4tickets", ".txt", getWorkDirFile());
        }
        catch (IOException e) {
            throw new CommandException("Unable to create a ticket file: " + e.getMessage(), e);
        }
        setTicketFile(ticket.getAbsolutePath());
        CommandLine commandLine = newP4CommandLine("login");
        commandLine.addArgument("-a");
        println(run(commandLine, getWorkDirFile(), password == null ? "\n" : password + "\n", true));
        return ticket.getAbsolutePath();
    }
}
