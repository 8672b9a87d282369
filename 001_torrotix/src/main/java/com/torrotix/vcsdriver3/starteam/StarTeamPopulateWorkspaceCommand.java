/*
 * Builds one stcmd co command line for the folder and runs it in the work directory, falling back
 * to the current directory when none is set, then prints the output and returns null. The same
 * directory is both the -rp target and the directory the command runs in.
 */
package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Checks the folder's files out into the work directory: the label's revisions, else those of the
 * date, else the newest.
 */
public class StarTeamPopulateWorkspaceCommand extends StarTeamCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private Date date;

    public StarTeamPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newStcmdCommandLine("co");
        commandLine.addArgument("-is");
        commandLine.addArgument("-o");
        commandLine.addArgument("-rp", dir.getAbsolutePath());
        // An empty label counts as no label, so the date is used; when a label is set the date is
        // ignored entirely.
        if (label != null && label.length() > 0) {
            commandLine.addArgument("-vl", label);
        }
        else if (date != null) {
            commandLine.addArgument("-cfgd", toStarTeamDate(date));
        }
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
