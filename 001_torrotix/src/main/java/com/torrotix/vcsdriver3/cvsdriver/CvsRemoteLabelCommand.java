/*
 * Builds a cvs rtag command line for the module in the repository, runs it with the one-argument
 * run, logs the output and returns null. The label and the module are both required. The flags
 * come first in a fixed order, then at most one of -r or -D, then the tag name and the module
 * last.
 */
package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Tags the module in the repository (rtag), without a checkout: the revisions carrying
 * replaceLabel when it is given, else those current at the date, else the newest; as a branch when
 * asked.
 */
public class CvsRemoteLabelCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String replaceLabel;
    private Date date;
    private boolean useHeadIfNoMatch;
    private boolean createBranch;
    private String dateFormat;

    public CvsRemoteLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Both checks fail before any command line is built.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        if (getModule() == null || getModule().length() == 0) {
            throw new CommandException("No module to label");
        }
        CommandLine commandLine = newCvsCommandLine("rtag");
        // -F moves a tag that already exists instead of failing on it.
        commandLine.addArgument("-F");
        if (createBranch) {
            // -b makes the new tag a branch tag.
            commandLine.addArgument("-b");
        }
        if (isLocalFolderOnly()) {
            commandLine.addArgument("-l");
        }
        if (useHeadIfNoMatch) {
            // -f gives a file that has no revision matching -r or -D its head revision rather than
            // leaving it untagged.
            commandLine.addArgument("-f");
        }
        // replaceLabel takes precedence, so a date set alongside it is ignored; with neither set,
        // the newest revisions are tagged.
        if (replaceLabel != null && replaceLabel.length() > 0) {
            commandLine.addArgument("-r", replaceLabel);
        }
        else if (date != null) {
            // A configured pattern formats the date in the JVM's default zone; otherwise toCvsDate
            // writes it in UTC with the zone named.
            String dateText = dateFormat != null && dateFormat.length() > 0
                ? new java.text.SimpleDateFormat(dateFormat).format(date) : toCvsDate(date);
            commandLine.addArgument("-D", dateText);
        }
        commandLine.addArgument(label);
        commandLine.addArgument(getModule());
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReplaceLabel(String replaceLabel) {
        this.replaceLabel = replaceLabel;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setUseHeadIfNoMatch(boolean useHeadIfNoMatch) {
        this.useHeadIfNoMatch = useHeadIfNoMatch;
    }

    public void setCreateBranch(boolean createBranch) {
        this.createBranch = createBranch;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
