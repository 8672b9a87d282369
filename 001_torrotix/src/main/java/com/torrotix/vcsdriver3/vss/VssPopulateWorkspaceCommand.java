/*
 * Builds one recursive "ss Get" line into a local directory. It adds a label version, else a date
 * version, else no version option. The line then runs from that directory.
 */
package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Gets the project recursively into the work directory: the label's versions, else the date's,
 * else the newest, replacing writable files.
 */
public class VssPopulateWorkspaceCommand extends VssCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private Date date;

    public VssPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Falls back to the current directory when no work directory is set, and the target path
        // below is made absolute.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newSsCommandLine("Get");
        commandLine.addArgument("-R");
        commandLine.addArgument("-GL" + dir.getAbsolutePath());
        commandLine.addArgument("-GWR");
        // The label wins over the date, and an empty label counts as unset. With neither set, no
        // version option is added, so the newest versions are fetched.
        if (label != null && label.length() > 0) {
            commandLine.addArgument("-VL" + label);
        }
        else if (date != null) {
            // The date is written in the form toVssDate produces, with its short am/pm marker.
            commandLine.addArgument("-Vd" + toVssDate(date));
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
