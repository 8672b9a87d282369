/*
 * Requires a label, then runs tf label recursively on the server path against the server, with
 * exactly one version spec and an optional comment, and prints the output. Here a target changeset
 * takes priority over a target label, the reverse of the populate command.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Labels the module's server path on the server: the target changeset's versions, else the target
 * label's, else the target date's, else the newest.
 */
public class TfsRemoteLabelCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    private String message;
    private int targetChangeset;
    private String targetLabel;
    private Date targetDate;

    public TfsRemoteLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The label to create comes from the inherited label field; targetLabel is a separate
        // field that only picks the versions.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newTfCommandLine("label");
        commandLine.addArgument(label);
        commandLine.addArgument(serverPath);
        commandLine.addArgument("/recursive");
        addServer(commandLine);
        // The order is a positive changeset, then a non-empty label, then the date, then T. For
        // example, changeset 0 with label Rel1 gives /version:LRel1, and nothing set gives
        // /version:T.
        if (targetChangeset > 0) {
            commandLine.addArgument("/version:C" + targetChangeset);
        }
        else if (targetLabel != null && targetLabel.length() > 0) {
            commandLine.addArgument("/version:L" + targetLabel);
        }
        else if (targetDate != null) {
            commandLine.addArgument("/version:" + toVersionDate(targetDate));
        }
        else {
            commandLine.addArgument("/version:T");
        }
        if (message != null && message.length() > 0) {
            commandLine.addArgument("/comment:" + message);
        }
        println(run(commandLine));
        return null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTargetChangeset(int targetChangeset) {
        this.targetChangeset = targetChangeset;
    }

    public void setTargetLabel(String targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTargetDate(Date targetDate) {
        this.targetDate = targetDate;
    }
}
