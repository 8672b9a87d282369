/*
 * Runs cvs login only for a pserver CVSROOT, with the password given both as -p and as the text
 * handed to run, then logs the output and returns null. Any other root only logs that no login is
 * needed.
 */
package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Logs in to a pserver repository with the password, so that later cvs commands find it stored.
 */
public class CvsLoginCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    public CvsLoginCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null root also takes this branch, so the message shows "null".
        if (getCvsRoot() == null || !getCvsRoot().startsWith(":pserver")) {
            println("No login needed for CVSROOT " + getCvsRoot());
        }
        else {
            CommandLine commandLine = newCvsCommandLine("login");
            if (getPassword() != null) {
                commandLine.addArgument("-p", getPassword());
            }
            // With a password, the text handed to run is the password followed by a newline;
            // without one, null is passed.
            println(run(commandLine, getWorkDirFile(), getPassword() == null ? null : getPassword() + "\n", true));
        }
        return null;
    }
}
