/*
 * Holds the connection, project and version settings shared by the PVCS commands, and builds pcli
 * command lines from them. newPcliCommandLine adds the database, credentials and project.
 * addVersionSelection then adds the label or branch. readRevisions runs vlog with these, parses
 * its text output line by line into change sets grouped by author and comment, and passes the
 * result through applyDateRange. The setters fill the fields before execute runs. setPassword also
 * registers the password through addSecureValue.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.command.CommandException;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the PVCS Version Manager commands: the project database, the credentials, the project and
 * the version selection (branch, label or promotion group) every pcli command line uses.
 */
public abstract class PVCSCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String username;
    protected String password;
    protected String projectName;
    protected String databasePath;
    protected String branch;
    protected String label;
    /**
     * When true, the label is passed with -g instead of -v.
     */
    protected boolean promotionGroup;

    protected PVCSCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "pcli";
    }

    /**
     * @return a pcli command line for the subcommand, with the database, the credentials and the
     * project
     */
    protected CommandLine newPcliCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        // Each option is added only when its value is non-empty. The value is joined to the flag
        // with no space, so database path D gives "-prD".
        if (databasePath != null && databasePath.length() > 0) {
            result.addArgument("-pr" + databasePath);
        }
        if (username != null && username.length() > 0) {
            // Username u with password p gives "-idu:p". A null password gives "-idu". An empty
            // password still gives "-idu:".
            result.addArgument("-id" + username + (password == null ? "" : ":" + password));
        }
        if (projectName != null && projectName.length() > 0) {
            result.addArgument("-pp" + projectName);
        }
        return result;
    }

    /**
     * Adds the version selection: the label (as a promotion group when so configured), else the
     * branch.
     */
    protected void addVersionSelection(CommandLine commandLine) {
        // A non-empty label takes precedence, and the branch is ignored. Label QA gives "-gQA" as
        // a promotion group and "-vQA" otherwise.
        if (label != null && label.length() > 0) {
            commandLine.addArgument((promotionGroup ? "-g" : "-v") + label);
        }
        else if (branch != null && branch.length() > 0) {
            commandLine.addArgument("-v" + branch);
        }
    }

    /**
     * Reads the revisions checked in within the date range (pcli vlog); the revisions of one author
     * with one description are one change set.
     *
     * @param inDateFormat the date format pcli reads, or null for its default
     * @param outDateFormat the date format of the "Checked in" lines, or null for its default
     */
    protected ChangeLog readRevisions(SynchronizedDateFormat inDateFormat, SynchronizedDateFormat outDateFormat)
    throws CommandException {
        // Locale.US is fixed so the month abbreviations in the default output pattern, such as
        // "Jan", parse the same on any machine. A given format contributes only its pattern.
        SimpleDateFormat in = new SimpleDateFormat(inDateFormat != null ? inDateFormat.toPattern() : "MM/dd/yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat(outDateFormat != null ? outDateFormat.toPattern() : "MMM dd yyyy HH:mm:ss", Locale.US);
        CommandLine commandLine = newPcliCommandLine("vlog");
        commandLine.addArgument("-z");
        addVersionSelection(commandLine);
        if (getStartDate() != null) {
            commandLine.addArgument("-ds" + in.format(getStartDate()));
        }
        if (getEndDate() != null) {
            commandLine.addArgument("-de" + in.format(getEndDate()));
        }
        // The "/" argument is added last, after all options.
        commandLine.addArgument("/");
        String output = run(commandLine);

        // LinkedHashMap keeps the change sets in the order their first revision appears in the
        // output.
        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        String file = null;
        String revision = null;
        String author = null;
        Date date = null;
        StringBuilder description = null;
        // The appended "===" line acts as a sentinel. It triggers the end-of-revision branch once
        // more, so the last revision in the output is flushed; without it that revision would be
        // lost.
        for (String line : (output + "\n===").split("\r?\n")) {
            String trimmed = line.trim();
            // A revision ends at the next "Rev " line or at a separator line. The flush happens
            // before that line is read, so a new "Rev " line cannot overwrite the pending
            // revision.
            boolean endOfRevision = trimmed.startsWith("Rev ") || trimmed.startsWith("-----") || trimmed.startsWith("====");
            // A revision whose "Checked in:" line was missing is dropped.
            if (endOfRevision && revision != null && date != null) {
                String comment = description == null ? "" : description.toString().trim();
                String key = author + "\u001f" + comment;
                ChangeSet changeSet = sets.get(key);
                if (changeSet == null) {
                    changeSet = new ChangeSet();
                    changeSet.setUser(author);
                    changeSet.setDate(date);
                    changeSet.setComment(comment);
                    changeSet.setModule(projectName);
                    changeSet.setBranch(branch);
                    sets.put(key, changeSet);
                }
                else if (date.after(changeSet.getDate())) {
                    changeSet.setDate(date);
                }
                changeSet.addChange(new Change(file, "modified", revision));
                // Only the per-revision state is cleared. The file is kept because several "Rev "
                // blocks follow one archive header.
                revision = null;
                date = null;
                author = null;
                description = null;
            }
            // Both headers set the file, so whichever of the two comes later in a block wins.
            if (trimmed.startsWith("Archive:")) {
                file = trimmed.substring("Archive:".length()).trim();
            }
            else if (trimmed.startsWith("Workfile:")) {
                file = trimmed.substring("Workfile:".length()).trim();
            }
            else if (trimmed.startsWith("Rev ")) {
                revision = trimmed.substring(4).trim();
            }
            else if (revision != null && trimmed.startsWith("Checked in:")) {
                try {
                    date = out.parse(trimmed.substring("Checked in:".length()).trim());
                }
                catch (ParseException e) {
                    throw new CommandException("Unable to read the check-in date '" + trimmed + "'", e);
                }
            }
            else if (revision != null && trimmed.startsWith("Author id:")) {
                // Only the first whitespace-separated token is kept: "Author id: u extra" gives
                // "u".
                author = trimmed.substring("Author id:".length()).trim().split("\\s+")[0];
            }
            else if (revision != null && author != null && !trimmed.startsWith("Last modified:")) {
                if (description == null) {
                    description = new StringBuilder();
                }
                else {
                    description.append('\n');
                }
                description.append(line);
            }
        }
        ChangeLog result = new ChangeLog();
        for (ChangeSet changeSet : sets.values()) {
            result.addChangeSet(changeSet);
        }
        return applyDateRange(result);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        // Registers the password as a secure value, alongside the values given to the constructor.
        addSecureValue(password);
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @param promotionGroup whether the label names a promotion group
     */
    public void setPromotionGroup(boolean promotionGroup) {
        this.promotionGroup = promotionGroup;
    }
}
