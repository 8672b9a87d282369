/*
 * Runs cleartool lsstream for the current view's stream with a format that prints its foundation
 * baselines, splits the output into an array of selectors, logs it and returns it.
 */
package com.torrotix.vcsdriver3.clearcase.ucm.snapshot.existingview;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Arrays;
import java.util.Set;

/**
 * Reads the foundation baselines of the view's stream.
 *
 * The result is a String[] of the baseline selectors.
 */
public class ClearCaseGetBaselineInfoCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    public ClearCaseGetBaselineInfoCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("lsstream");
        commandLine.addArgument("-fmt", "%[found_bls]Xp");
        commandLine.addArgument("-cview");
        // Trimming makes output that is only whitespace count as empty.
        String output = run(commandLine, getViewDir(), null, true).trim();
        // Splitting an empty string would give one empty entry, so empty output returns a
        // zero-length array instead; "a b" gives two entries.
        String[] result = output.length() == 0 ? new String[0] : output.split("\\s+");
        println("Baselines: " + Arrays.asList(result));
        return result;
    }
}
