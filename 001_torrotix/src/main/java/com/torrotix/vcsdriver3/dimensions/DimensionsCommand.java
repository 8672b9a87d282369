/*
 * Holds the connection, product and workset settings that the Dimensions commands share, and turns
 * each request into one dmcli call. Subclasses fill the fields through the setters, build a
 * Dimensions command string and pass it to runDmcli, which puts the connection options ahead of
 * that string. readRevisions asks for the LIR report of the workset, parses its
 * semicolon-separated lines into change sets keyed by user and comment, and passes them to
 * applyDateRange. One date pattern both formats the request bounds and parses the report dates.
 */
package com.torrotix.vcsdriver3.dimensions;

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
 * Base of the Dimensions commands: the server, the credentials, the database and the product and
 * workset every dmcli command line uses. The command path is that of dmcli.
 */
public abstract class DimensionsCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String host;
    protected String username;
    protected String password;
    protected String dbName;
    protected String dsn;
    protected String productId;
    protected String worksetName;

    protected DimensionsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "dmcli";
    }

    /** The dmcli command that reports the item revisions of a workset, one per line. */
    static final String HISTORY_COMMAND = "LIR";

    /**
     * Runs one Dimensions command through dmcli, with the connection options.
     *
     * @return what dmcli printed
     */
    protected String runDmcli(String dimensionsCommand, File dir) throws CommandException {
        // The options come first and the Dimensions command last, as one argument, so its quoted
        // parts reach dmcli as a single string.
        CommandLine commandLine = newCommandLine();
        addOption(commandLine, "-host", host);
        addOption(commandLine, "-user", username);
        addOption(commandLine, "-pass", password);
        addOption(commandLine, "-dbname", dbName);
        addOption(commandLine, "-dsn", dsn);
        commandLine.addArgument(dimensionsCommand);
        return run(commandLine, dir, null, true);
    }

    private static void addOption(CommandLine commandLine, String option, String value) {
        // A null or empty setting adds no flag at all, so an unset host or password leaves that
        // option off the command line.
        if (value != null && value.length() > 0) {
            commandLine.addArgument(option, value);
        }
    }

    /**
     * @return the workset spec (product:workset)
     */
    protected String getWorksetSpec() {
        // Product "P" with workset "WS" gives "P:WS"; a workset name that already holds a colon,
        // or an unset product, leaves the name as it is.
        return productId == null || productId.length() == 0 || worksetName.contains(":")
            ? worksetName : productId + ":" + worksetName;
    }

    protected static String toDimensionsDate(Date date) {
        // A new formatter on each call, since SimpleDateFormat keeps state between calls;
        // Locale.US keeps the month abbreviations in English.
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Reads the item revisions of the workset made within the date range: each report line
     * "item;revision;user;date;comment" is a change; the revisions of one user with one comment are
     * one change set.
     */
    protected ChangeLog readRevisions() throws CommandException {
        // The date bounds go to dmcli as request options: /AFTER takes the start date and /BEFORE
        // takes the end date.
        StringBuilder command = new StringBuilder(HISTORY_COMMAND).append(" /WORKSET=\"").append(getWorksetSpec()).append("\"");
        if (getStartDate() != null) {
            command.append(" /AFTER=\"").append(toDimensionsDate(getStartDate())).append("\"");
        }
        if (getEndDate() != null) {
            command.append(" /BEFORE=\"").append(toDimensionsDate(getEndDate())).append("\"");
        }
        String output = runDmcli(command.toString(), getWorkDirFile());
        // Same pattern as toDimensionsDate, so report dates are read in the layout the bounds were
        // written in.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        // Insertion order keeps the change sets in the order in which their first revision appears
        // in the report.
        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        for (String line : output.split("\r?\n")) {
            // The limit of 5 keeps any semicolons in the comment inside the last field:
            // "f.c;2;u;<date>;fix a;b" keeps the comment "fix a;b".
            String[] fields = line.split(";", 5);
            // Lines with fewer than four fields, such as blank or heading lines, have no date
            // field and are skipped.
            if (fields.length < 4) {
                continue;
            }
            Date date;
            try {
                date = format.parse(fields[3].trim());
            }
            catch (ParseException e) {
                // A date field that does not match the pattern drops only that line, not the whole
                // report.
                continue;
            }
            String comment = fields.length > 4 ? fields[4].trim() : "";
            // The unit separator keeps user and comment apart, so user "ab" with comment "c" and
            // user "a" with comment "bc" form two sets, not one.
            String key = fields[2].trim() + "\u001f" + comment;
            ChangeSet changeSet = sets.get(key);
            if (changeSet == null) {
                changeSet = new ChangeSet();
                changeSet.setUser(fields[2].trim());
                changeSet.setDate(date);
                changeSet.setComment(comment);
                changeSet.setModule(getWorksetSpec());
                sets.put(key, changeSet);
            }
            else if (date.after(changeSet.getDate())) {
                changeSet.setDate(date);
            }
            // Every revision is recorded as a modification, and the revision field becomes the
            // third Change argument.
            changeSet.addChange(new Change(fields[0].trim(), "modified", fields[1].trim()));
        }
        return applyDateRange(sets.values());
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        // Unlike the other settings, the password is also registered as a secure value.
        addSecureValue(password);
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setWorksetName(String worksetName) {
        this.worksetName = worksetName;
    }
}
