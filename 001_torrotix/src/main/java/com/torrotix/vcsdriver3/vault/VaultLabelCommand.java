/*
 * Applies a label to the command's repository path through a Vault LABEL command line. The comment
 * is optional. The tool's output is printed and nothing is returned.
 */
package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Labels the newest version of the repository path.
 */
public class VaultLabelCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private VString comment;

    public VaultLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty label fails before any process is started.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newVaultCommandLine("LABEL");
        // The comment option is added only when a comment is set and not empty, and its resolved
        // string is passed.
        if (comment != null && !comment.isEmpty()) {
            commandLine.addArgument("-comment", comment.getResolvedStr());
        }
        // The path goes on the command line before the label.
        commandLine.addArgument(getPath());
        commandLine.addArgument(label);
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setComment(VString comment) {
        this.comment = comment;
    }
}
