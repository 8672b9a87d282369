/*
 * Builds one pcli get command that targets the work directory and runs it there. The inherited
 * version selection picks a label, promotion group or branch. The date option is added only when
 * no label is set.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.command.CommandException;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Gets the project's files into the work directory: the label's (or promotion group's) revisions,
 * else the branch's, as of the date when one is given.
 */
public class PVCSPopulateWorkspaceCommand extends PVCSCommand {
    private static final long serialVersionUID = 1L;

    private String basePath;
    private Date date;
    private SynchronizedDateFormat dateFormat;

    public PVCSPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null work directory falls back to ".", and its absolute path is used both in the -a
        // option and as the run directory.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newPcliCommandLine("get");
        commandLine.addArgument("-z");
        commandLine.addArgument("-o");
        commandLine.addArgument("-a" + dir.getAbsolutePath());
        if (basePath != null && basePath.length() > 0) {
            // Added only when non-empty, with no space between the flag and the value.
            commandLine.addArgument("-bp" + basePath);
        }
        addVersionSelection(commandLine);
        // Because a label takes precedence, a date only narrows a branch or default get. With a
        // label and a date both set, the date is ignored.
        if (date != null && (label == null || label.length() == 0)) {
            // A configured format takes precedence. Otherwise the default pattern with Locale.US
            // gives numeric month, day, year and 24-hour time.
            String dateText = dateFormat != null ? dateFormat.format(date)
                : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(date);
            commandLine.addArgument("-d" + dateText);
        }
        commandLine.addArgument("/");
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateFormat(SynchronizedDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }
}
