/*
 * Shared base for the commands that run si. newSiCommandLine puts the subcommand first, followed
 * by any set server, port, user and password as --name=value arguments, and then --batch.
 * getSandboxFile places the project file's name in the work directory. readRevisions runs si rlog
 * with a delimited format, turns each record into a change, groups the changes by author and
 * description, and hands the sets to applyDateRange.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Integrity (MKS) commands: the server, the credentials and the project file every si
 * command line uses. The sandbox lives in the work directory.
 */
public abstract class IntegrityCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String hostname;
    protected String port;
    protected String username;
    protected String password;
    protected String projectFileName;

    protected IntegrityCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "si";
    }

    /**
     * @return an si command line for the subcommand, with the server, the credentials and --batch
     */
    protected CommandLine newSiCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        // Each of these four fields is skipped when null or empty, so an unset field adds no
        // argument.
        if (hostname != null && hostname.length() > 0) {
            result.addArgument("--hostname=" + hostname);
        }
        if (port != null && port.length() > 0) {
            result.addArgument("--port=" + port);
        }
        if (username != null && username.length() > 0) {
            result.addArgument("--user=" + username);
        }
        if (password != null && password.length() > 0) {
            result.addArgument("--password=" + password);
        }
        result.addArgument("--batch");
        return result;
    }

    /**
     * @return the sandbox file (the project file in the work directory)
     */
    protected File getSandboxFile() {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        // Only the last path element is kept. Backslashes are turned into slashes first so Windows
        // paths split too: "C:\proj\project.pj" gives "project.pj". A null name gives
        // "project.pj".
        String name = projectFileName == null ? "project.pj" : new File(projectFileName.replace('\\', '/')).getName();
        return new File(dir, name);
    }

    /**
     * Reads the member revisions of the project created within the date range (si rlog); the
     * revisions of one author with one description are one change set.
     */
    protected ChangeLog readRevisions(String dateFormat) throws CommandException {
        // A null or empty pattern falls back to the same form the filter below uses. Locale.US
        // keeps month names and AM/PM parsable whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat != null && dateFormat.length() > 0
            ? dateFormat : "MMM d, yyyy h:mm:ss a", Locale.US);
        CommandLine commandLine = newSiCommandLine("rlog");
        commandLine.addArgument("--project=" + projectFileName);
        commandLine.addArgument("--recurse");
        commandLine.addArgument("--noHeaderFormat");
        commandLine.addArgument("--noTrailerFormat");
        // Fields are joined by the ASCII unit separator and each record ends with the record
        // separator plus a newline, so descriptions holding spaces or line breaks do not disturb
        // the split below.
        commandLine.addArgument("--format={membername}\u001f{revision}\u001f{author}\u001f{date}\u001f{description}\u001e\n");
        if (getStartDate() != null || getEndDate() != null) {
            SimpleDateFormat filter = new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US);
            // A missing start defaults to the start of 1970 and a missing end to the current time,
            // so a single bound still yields a complete range.
            String start = getStartDate() == null ? "Jan 1, 1970 12:00:00 AM" : filter.format(getStartDate());
            String end = getEndDate() == null ? filter.format(new Date()) : filter.format(getEndDate());
            commandLine.addArgument("--rfilter=daterange:" + start + "-" + end);
        }
        String output = run(commandLine);

        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        for (String record : output.split("\u001e")) {
            // The -1 limit keeps trailing empty fields, so a revision with an empty description
            // still has five fields. The leftover text after the last record splits into one field
            // and is skipped.
            String[] fields = record.trim().split("\u001f", -1);
            if (fields.length < 5) {
                continue;
            }
            Date date;
            try {
                // A date that does not match the format fails the whole read with a
                // CommandException that names the raw value; the record is not skipped.
                date = format.parse(fields[3].trim());
            }
            catch (ParseException e) {
                throw new CommandException("Unable to read the revision date '" + fields[3] + "'", e);
            }
            // The key uses the raw author and description, while the stored values are trimmed.
            // Revisions sharing both land in one set, whose date becomes the latest among them.
            String key = fields[2] + "\u001f" + fields[4];
            ChangeSet changeSet = sets.get(key);
            if (changeSet == null) {
                changeSet = new ChangeSet();
                changeSet.setUser(fields[2].trim());
                changeSet.setDate(date);
                changeSet.setComment(fields[4].trim());
                changeSet.setModule(projectFileName);
                sets.put(key, changeSet);
            }
            else if (date.after(changeSet.getDate())) {
                changeSet.setDate(date);
            }
            // Revision "1.1" is reported as added and any other revision as modified; the revision
            // text is passed as the third Change argument.
            changeSet.addChange(new Change(fields[0].trim(), "1.1".equals(fields[1].trim()) ? "added" : "modified", fields[1].trim()));
        }
        return applyDateRange(sets.values());
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        addSecureValue(password);
    }

    public void setProjectFileName(String projectFileName) {
        this.projectFileName = projectFileName;
    }
}
