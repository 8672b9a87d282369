/*
 * Builds one p4 sync command line from the settings the setters store, then runs it in the
 * workspace directory. The flags come first, and then a single file argument: the client file spec
 * with a revision suffix added. A label is used before a date, and a date before no suffix at all.
 * Setters must be called before execute, because execute reads only the fields.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Syncs the client's workspace to the label, else to the date, else to the newest revisions. With
 * preserveUnlabeledFiles a label sync leaves the files the label does not hold alone.
 */
public class PerforcePopulateWorkspaceCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    /**
     * A null or empty label means a date sync or a newest-revision sync.
     */
    private String label;
    private Date date;
    /**
     * Passed with serverTimezone to toP4Date, which turns the date into the revision suffix.
     */
    private double timeDifference;
    private TimeZone serverTimezone;
    private boolean forceSync;
    private boolean doNotUpdateHaveList;
    private boolean preserveUnlabeledFiles;

    public PerforcePopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newP4CommandLine("sync");
        if (forceSync) {
            commandLine.addArgument("-f");
        }
        if (doNotUpdateHaveList) {
            commandLine.addArgument("-p");
        }
        // An empty suffix leaves the bare client spec, which syncs to the newest revisions.
        String revision = "";
        if (label != null && label.length() > 0) {
            // For label REL the suffix is "@REL" or, with preserveUnlabeledFiles, the range
            // "@REL,@REL". In the range form the sync reaches only files that the label holds.
            revision = preserveUnlabeledFiles ? "@" + label + ",@" + label : "@" + label;
        }
        else if (date != null) {
            revision = toP4Date(date, serverTimezone, timeDifference);
        }
        commandLine.addArgument(getClientFileSpec() + revision);
        // A null or empty workspace path falls back to the work directory. Otherwise the resolved
        // path string names the directory the sync runs in.
        File dir = workspacePath == null || workspacePath.isEmpty() ? getWorkDirFile() : new File(workspacePath.getResolvedStr());
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTimeDifference(double timeDifference) {
        this.timeDifference = timeDifference;
    }

    public void setServerTimezone(TimeZone serverTimezone) {
        this.serverTimezone = serverTimezone;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    public void setDoNotUpdateHaveList(boolean doNotUpdateHaveList) {
        this.doNotUpdateHaveList = doNotUpdateHaveList;
    }

    public void setPreserveUnlabeledFiles(boolean preserveUnlabeledFiles) {
        this.preserveUnlabeledFiles = preserveUnlabeledFiles;
    }
}
