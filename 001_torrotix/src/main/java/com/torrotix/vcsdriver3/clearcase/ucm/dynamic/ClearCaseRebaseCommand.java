package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Rebases the view's stream to the baseline (to the recommended baselines when none is given)
 * and completes the rebase.
 *
 * The result is Boolean.FALSE when the stream was already up to date, else Boolean.TRUE.
 */
public class ClearCaseRebaseCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    private String rebaseBaseline;

    public ClearCaseRebaseCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("rebase");
        if (rebaseBaseline != null && rebaseBaseline.length() > 0) {
            commandLine.addArgument("-baseline", rebaseBaseline);
        }
        else {
            commandLine.addArgument("-recommended");
        }
        if (text(viewName) != null) {
            commandLine.addArgument("-view", text(viewName));
        }
        if (streamName != null && streamName.length() > 0) {
            commandLine.addArgument("-stream", projectVobName == null ? streamName : streamName + "@" + projectVobName);
        }
        commandLine.addArgument("-complete");
        commandLine.addArgument("-force");
        String output = run(commandLine, getViewDir(), null, true);
        println(output);
        return Boolean.valueOf(!output.contains("No rebase needed"));
    }

    public void setRebaseBaseline(String rebaseBaseline) {
        this.rebaseBaseline = rebaseBaseline;
    }
}
