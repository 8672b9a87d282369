/*
 * Runs cvs tag with -F and the label on the module, or on the run directory when no module is set,
 * logs the output and returns null. The one-argument run is used, so no directory or input is
 * given here.
 */
package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Tags the revisions checked out in the module's directory with the label, moving the label where
 * it already exists.
 */
public class CvsLabelCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    private String label;

    public CvsLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // An empty label is rejected before anything runs.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newCvsCommandLine("tag");
        commandLine.addArgument("-F");
        // -l keeps the tag to the named directory, without recursing into subdirectories.
        if (isLocalFolderOnly()) {
            commandLine.addArgument("-l");
        }
        commandLine.addArgument(label);
        // With no module, no path is passed and cvs tags what is checked out where it runs.
        if (getModule() != null && getModule().length() > 0) {
            commandLine.addArgument(getModule());
        }
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
