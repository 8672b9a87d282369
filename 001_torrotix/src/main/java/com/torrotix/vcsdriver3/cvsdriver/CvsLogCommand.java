/*
 * Runs cvs log with branch, date-range and module options, then parses the text into change sets
 * grouped by commit. The parser walks the lines once, tracking the current file from the file
 * headers and reading each revision block into a Change. Each block is joined to a change set
 * found by commit id, or else by author, comment and nearness in time. The change sets are then
 * sorted and put into a ChangeLog.
 */
package com.torrotix.vcsdriver3.cvsdriver;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of the commands that read cvs log in the checkout (the work directory). CVS records
 * revisions per file; the revisions of one commit (same commit id, or else same author and comment
 * within five minutes) are joined into one change set.
 */
public abstract class CvsLogCommand extends CvsCommand {
    private static final long serialVersionUID = 1L;

    /**
     * cvs log separates revisions with this dash line and ends each file's entry with the equals
     * line below.
     */
    private static final String REVISION_SEPARATOR = "----------------------------";
    private static final String FILE_SEPARATOR = "=============================================================================";
    /**
     * Five minutes is 300000 ms; revisions without a commit id lying further apart than this start
     * a new change set.
     */
    private static final long SAME_COMMIT_MILLIS = 5 * 60 * 1000L;

    /**
     * Also copied onto every change set that parseLog creates.
     */
    private String branch;
    private String dateFormat;

    protected CvsLogCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * Runs cvs log on the module (on the whole checkout when no module is set) for the date range.
     */
    protected ChangeLog readLog() throws CommandException {
        // -N leaves out the tag lists. A branch is glued to -r as one argument, while no branch
        // gives -b, which limits the log to the default branch.
        CommandLine commandLine = newCvsCommandLine("log");
        commandLine.addArgument("-N");
        if (isLocalFolderOnly()) {
            commandLine.addArgument("-l");
        }
        if (branch != null && branch.length() > 0) {
            commandLine.addArgument("-r" + branch);
        }
        else {
            commandLine.addArgument("-b");
        }
        // A missing bound becomes empty, so "start<" means from start on and "<end" means before
        // end; with neither bound there is no -d and every revision is read.
        String start = getStartDate() == null ? "" : toCvsDate(getStartDate());
        String end = getEndDate() == null ? "" : toCvsDate(getEndDate());
        if (start.length() > 0 || end.length() > 0) {
            commandLine.addArgument("-d", start + "<" + end);
        }
        if (getModule() != null && getModule().length() > 0) {
            commandLine.addArgument(getModule());
        }
        return applyDateRange(parseLog(run(commandLine)));
    }

    /**
     * Parses cvs log (or rlog) output.
     */
    ChangeLog parseLog(String output) throws CommandException {
        // changeSets keeps the order of first appearance; byCommitId finds change sets that
        // already hold a commit id.
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        Map<String, ChangeSet> byCommitId = new HashMap<String, ChangeSet>();

        // file holds the last "RCS file:" or "Working file:" header seen, so when both appear the
        // later one wins.
        String file = null;
        String[] lines = output.split("\r?\n");
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            if (line.startsWith("RCS file: ")) {
                file = toWorkingFile(line.substring("RCS file: ".length()).trim());
                i++;
            }
            else if (line.startsWith("Working file: ")) {
                file = line.substring("Working file: ".length()).trim();
                i++;
            }
            else if (line.equals(REVISION_SEPARATOR) && i + 2 < lines.length && lines[i + 1].startsWith("revision ")
                && lines[i + 2].startsWith("date: ")) {
                String revision = lines[i + 1].substring("revision ".length()).trim();
                // Anything after a tab is cut, so "1.2\tlocked by: x" gives "1.2".
                int tab = revision.indexOf('\t');
                if (tab > 0) {
                    revision = revision.substring(0, tab);
                }
                Map<String, String> fields = parseFields(lines[i + 2]);
                i += 3;
                // The optional branches line is skipped so it does not become part of the comment.
                if (i < lines.length && lines[i].startsWith("branches:")) {
                    i++;
                }
                StringBuilder comment = new StringBuilder();
                // The comment runs up to the file separator or the next revision header, so a dash
                // line inside a comment stays in the comment.
                while (i < lines.length && !lines[i].equals(FILE_SEPARATOR)
                    && !(lines[i].equals(REVISION_SEPARATOR) && i + 1 < lines.length && lines[i + 1].startsWith("revision "))) {
                    if (comment.length() > 0) {
                        comment.append('\n');
                    }
                    comment.append(lines[i]);
                    i++;
                }
                // The text cvs prints for an empty message is turned into an empty comment.
                String commentText = "*** empty log message ***".equals(comment.toString()) ? "" : comment.toString();

                Date date = parseDate(fields.get("date"));
                String author = fields.get("author");
                String type = "dead".equals(fields.get("state")) ? "deleted"
                    : revision.matches("1\\.1|\\d+\\.\\d+\\.\\d+\\.1") && !fields.containsKey("lines") ? "added" : "modified";

                ChangeSet changeSet = null;
                String commitId = fields.get("commitid");
                // With a commit id the grouping is exact; an id not seen yet leaves changeSet null
                // so that a new one is made.
                if (commitId != null) {
                    changeSet = byCommitId.get(commitId);
                }
                else {
                    // Without a commit id, the first change set without an id that has the same
                    // author and comment (an empty comment compared as null) and a date within
                    // five minutes is taken.
                    for (ChangeSet candidate : changeSets) {
                        if (candidate.getId() == null && equal(candidate.getUser(), author)
                            && equal(candidate.getComment(), commentText.length() == 0 ? null : commentText)
                            && Math.abs(candidate.getDate().getTime() - date.getTime()) <= SAME_COMMIT_MILLIS) {
                            changeSet = candidate;
                            break;
                        }
                    }
                }
                if (changeSet == null) {
                    changeSet = new ChangeSet();
                    changeSet.setId(commitId);
                    changeSet.setUser(author);
                    changeSet.setDate(date);
                    changeSet.setComment(commentText);
                    changeSet.setBranch(branch);
                    changeSet.setModule(getModule());
                    changeSets.add(changeSet);
                    if (commitId != null) {
                        byCommitId.put(commitId, changeSet);
                    }
                }
                else if (date.after(changeSet.getDate())) {
                    changeSet.setDate(date);
                }
                changeSet.addChange(new Change(file, type, revision));
            }
            else {
                i++;
            }
        }

        // Sorted by ChangeSet's own ordering before being added to the ChangeLog.
        java.util.Collections.sort(changeSets);
        ChangeLog result = new ChangeLog();
        for (ChangeSet changeSet : changeSets) {
            result.addChangeSet(changeSet);
        }
        return result;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Splits "date: ...;  author: joe;  state: Exp;" into its fields.
     */
    private static Map<String, String> parseFields(String line) {
        // Each part is cut at its first colon only, so a value holding colons, such as a time,
        // stays whole; parts with no colon are dropped, and a repeated key keeps its last value.
        Map<String, String> result = new HashMap<String, String>();
        for (String part : line.split(";")) {
            int colon = part.indexOf(':');
            if (colon > 0) {
                result.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
            }
        }
        return result;
    }

    /**
     * @return the path of the working file named by an RCS file path (its ",v" and Attic dropped)
     */
    private static String toWorkingFile(String rcsFile) {
        // For example "/cvsroot/mod/Attic/a.c,v" becomes "/cvsroot/mod/a.c".
        String result = rcsFile.endsWith(",v") ? rcsFile.substring(0, rcsFile.length() - 2) : rcsFile;
        return result.replace("/Attic/", "/");
    }

    /**
     * A revision without a date field fails the whole parse.
     */
    private Date parseDate(String text) throws CommandException {
        if (text == null) {
            throw new CommandException("cvs log revision without a date");
        }
        // The configured pattern is tried first, then the form with a numeric zone offset, then
        // the slash form read as UTC; the first that parses wins, and if none does the parse
        // fails.
        List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
        if (dateFormat != null && dateFormat.length() > 0) {
            formats.add(new SimpleDateFormat(dateFormat));
        }
        formats.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        formats.add(utc);
        for (SimpleDateFormat format : formats) {
            try {
                return format.parse(text);
            }
            catch (ParseException e) {
                // try the next format
            }
        }
        throw new CommandException("Unable to read the cvs log date '" + text + "'");
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * @param dateFormat the SimpleDateFormat pattern of the dates in this server's log output,
     *        tried before the standard ones
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
