/*
 * Runs cleartool chbl in the view directory to set the promotion level of the inherited baseline
 * label, with the message as its comment or -nc, logs the output and returns null.
 */
package com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Sets the promotion level of the baseline.
 */
public class ClearCasePromoteBaselineCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    private String level;

    public ClearCasePromoteBaselineCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Both the baseline and the level must be non-empty; otherwise nothing is run.
        if (label == null || label.length() == 0 || level == null || level.length() == 0) {
            throw new CommandException("A baseline and a promotion level are required");
        }
        CommandLine commandLine = newCleartoolCommandLine("chbl");
        commandLine.addArgument("-level", level);
        if (message != null && message.length() > 0) {
            commandLine.addArgument("-c", message);
        }
        else {
            commandLine.addArgument("-nc");
        }
        // The label gets the project VOB appended only when a VOB is set and the label holds no
        // "@" yet: "bl1" with VOB "pvob" becomes "bl1@pvob", while "bl1@other" passes unchanged.
        commandLine.addArgument(projectVobName == null || label.contains("@") ? label : label + "@" + projectVobName);
        println(run(commandLine, getViewDir(), null, true));
        return null;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
