package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Finds the newest change set made at or before the end date.
 *
 * The result is the change set's hash, or null when there is none.
 */
public class MercurialGetRevisionCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    public MercurialGetRevisionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newHgCommandLine("log");
        String revset = getEndDate() == null
            ? "last(sort(all(), date))"
            : "last(sort(date('<" + toHgDate(getEndDate()) + "'), date))";
        commandLine.addArgument("-r", revset);
        commandLine.addArgument("--template", "{node}");
        String output = run(commandLine).trim();
        String result = output.length() > 0 ? output : null;
        println("revision: " + result);
        return result;
    }
}
