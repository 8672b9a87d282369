/*
 * Applies a label to the project through "ss Label", with an optional comment. The tool's output
 * is printed.
 */
package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Labels the project's newest versions.
 */
public class VssLabelCommand extends VssCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;

    public VssLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty label fails before ss is run.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newSsCommandLine("Label");
        commandLine.addArgument("-L" + label);
        // The comment is glued to its option: no message gives "-C-", and message "done" gives
        // "-Cdone".
        commandLine.addArgument(message == null || message.length() == 0 ? "-C-" : "-C" + message);
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
