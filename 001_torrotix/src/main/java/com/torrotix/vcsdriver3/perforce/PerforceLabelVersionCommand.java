/*
 * Fetches the label's form with p4 label -o and rewrites its Description and View fields when a
 * message or depot paths are given. It saves the form with p4 label -i, then runs p4 labelsync
 * over the whole client view so the label records the revisions the client has. execute returns
 * null.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;
import java.util.regex.Matcher;

/**
 * Creates the label (owned by the user, described by the message, its view the depot paths when
 * given) and syncs it to the revisions the client has. With multiLabel, files are added to the
 * label without removing those other projects put there.
 */
public class PerforceLabelVersionCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;
    private String[] depotPathArray;
    private boolean multiLabel;

    public PerforceLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine output = newP4CommandLine("label");
        output.addArgument("-o");
        output.addArgument(label);
        String spec = run(output);
        if (message != null && message.length() > 0) {
            // The pattern replaces everything from Description: up to the next line that starts
            // with a non-space, or to the end of the form. Each line of the message is indented by
            // a tab, as field bodies in p4 forms are, and a blank line follows.
            spec = spec.replaceFirst("(?ms)^Description:.*?(?=^\\S|\\z)",
                Matcher.quoteReplacement("Description:\n\t" + message.replace("\n", "\n\t") + "\n\n"));
        }
        if (depotPathArray != null && depotPathArray.length > 0) {
            StringBuilder view = new StringBuilder("View:\n");
            for (String depotPath : depotPathArray) {
                // Each depot path is quoted, so a path with spaces stays a single mapping.
                view.append("\t\"").append(depotPath).append("\"\n");
            }
            // The whole View section is replaced in the same way, so the label's old view is
            // dropped.
            spec = spec.replaceFirst("(?ms)^View:.*?(?=^\\S|\\z)", Matcher.quoteReplacement(view.toString() + "\n"));
        }
        CommandLine input = newP4CommandLine("label");
        input.addArgument("-i");
        println(run(input, getWorkDirFile(), spec, true));

        CommandLine sync = newP4CommandLine("labelsync");
        if (multiLabel) {
            // With -a, labelsync adds to the label without deleting the files already on it.
            sync.addArgument("-a");
        }
        sync.addArgument("-l", label);
        sync.addArgument(getClientFileSpec());
        println(run(sync));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDepotPathArray(String[] depotPathArray) {
        this.depotPathArray = depotPathArray;
    }

    public void setMultiLabel(boolean multiLabel) {
        this.multiLabel = multiLabel;
    }
}
