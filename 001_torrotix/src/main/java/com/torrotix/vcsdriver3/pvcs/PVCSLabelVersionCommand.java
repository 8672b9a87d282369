/*
 * Builds a single pcli label command from the inherited settings plus replaceLabel, runs it, and
 * prints its output. A label is required.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Labels the project's revisions of the branch (those carrying replaceLabel when given) with the
 * label, moving the label where it exists.
 */
public class PVCSLabelVersionCommand extends PVCSCommand {
    private static final long serialVersionUID = 1L;

    private String replaceLabel;

    public PVCSLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The label is checked first, so no command runs without one.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        // The label is passed explicitly with -v below, so addVersionSelection is not used and the
        // promotionGroup setting has no effect here.
        CommandLine commandLine = newPcliCommandLine("label");
        commandLine.addArgument("-z");
        commandLine.addArgument("-y");
        commandLine.addArgument("-v" + label);
        // replaceLabel takes precedence over the branch, and both are passed with -r. Label L2
        // with replaceLabel L1 gives "-vL2 -rL1". With neither set, no -r option is added.
        if (replaceLabel != null && replaceLabel.length() > 0) {
            commandLine.addArgument("-r" + replaceLabel);
        }
        else if (branch != null && branch.length() > 0) {
            commandLine.addArgument("-r" + branch);
        }
        // The "/" argument follows all options.
        commandLine.addArgument("/");
        println(run(commandLine));
        return null;
    }

    public void setReplaceLabel(String replaceLabel) {
        this.replaceLabel = replaceLabel;
    }
}
