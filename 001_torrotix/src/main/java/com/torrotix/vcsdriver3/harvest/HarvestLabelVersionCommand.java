/*
 * Builds and runs one htakess command that records a snapshot of the view path under the label.
 * Options left null or empty are dropped by addOption, and the three flags add -ib, -iv and -ve
 * only when true. runWithLog then adds -o with a temporary log file, prints the output and the
 * log, and deletes the file.
 */
package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Labels the view path by taking a snapshot of it named by the label (htakess), as of the date when
 * one is given.
 */
public class HarvestLabelVersionCommand extends HarvestCommand {
    private static final long serialVersionUID = 1L;

    private String packageGroup;
    private String label;
    private boolean includeBaseline;
    private boolean includeViewPath;
    private boolean visible;
    /**
     * When null, no -dtf is passed; otherwise toHarvestDate formats it as MM/dd/yyyy HH:mm:ss, in
     * the set time zone if there is one.
     */
    private Date date;

    public HarvestLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The label is required because it is the snapshot name given to -ss; a null or empty
        // label fails before any command runs.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newHarvestCommandLine("htakess");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-vp", viewPath);
        addOption(commandLine, "-pn", processName);
        addOption(commandLine, "-p", packageName);
        addOption(commandLine, "-pg", packageGroup);
        commandLine.addArgument("-ss", label);
        if (includeBaseline) {
            commandLine.addArgument("-ib");
        }
        if (includeViewPath) {
            commandLine.addArgument("-iv");
        }
        if (visible) {
            commandLine.addArgument("-ve");
        }
        if (date != null) {
            commandLine.addArgument("-dtf", toHarvestDate(date));
        }
        runWithLog(commandLine);
        return null;
    }

    public void setPackageGroup(String packageGroup) {
        this.packageGroup = packageGroup;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIncludeBaseline(boolean includeBaseline) {
        this.includeBaseline = includeBaseline;
    }

    public void setIncludeViewPath(boolean includeViewPath) {
        this.includeViewPath = includeViewPath;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
