/*
 * Runs tf get /recursive /force on the server path with at most one version spec and prints the
 * output; no server argument is added.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Gets the module's server path into its mapped directory: the label's versions, else the
 * changeset's, else the date's, else the newest.
 */
public class TfsPopulateWorkspaceCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    private Date date;

    public TfsPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newTfCommandLine("get");
        commandLine.addArgument(serverPath);
        commandLine.addArgument("/recursive");
        commandLine.addArgument("/force");
        // A label takes priority over a positive changeset, which takes priority over the date;
        // with none of these, no /version is passed and tf uses its default. For example, label
        // Rel1 with changeset 7 gives /version:LRel1.
        if (label != null && label.length() > 0) {
            commandLine.addArgument("/version:L" + label);
        }
        else if (changeset > 0) {
            commandLine.addArgument("/version:C" + changeset);
        }
        else if (date != null) {
            commandLine.addArgument("/version:" + toVersionDate(date));
        }
        println(run(commandLine));
        return null;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
