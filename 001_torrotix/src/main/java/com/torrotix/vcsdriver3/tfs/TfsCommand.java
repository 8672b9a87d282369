/*
 * Holds the shared state and helpers for the tf command lines. Subclasses set the server, path,
 * workspace, label and changeset through the setters, then build their lines with newTfCommandLine
 * and addServer. readHistory runs tf history in detailed format over a version range picked from
 * the label, the changeset or the date range. It parses the text line by line into a ChangeLog of
 * change sets, with or without their items, and then applies the date range.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of the Team Foundation Server commands: the server URL, the server path of the module and
 * the workspace the tf command lines use. The TFS version is shown in the output.
 */
public abstract class TfsCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String serverUrl;
    protected String tfsVersion;
    protected String serverPath;
    protected String workspaceName;
    protected String label;
    /**
     * Zero or less means no changeset; readHistory and the populate command use it only when it is
     * positive.
     */
    protected int changeset;

    protected TfsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "tf";
    }

    /**
     * @return a tf command line for the subcommand, with /noprompt
     */
    protected CommandLine newTfCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        result.addArgument("/noprompt");
        return result;
    }

    protected void addServer(CommandLine commandLine) {
        if (serverUrl != null && serverUrl.length() > 0) {
            // A version that starts with 20 and sorts at or after 2010 gets /collection:; any
            // other version, or null, gets /server:. The compare is by string, so 2013 passes,
            // 2008 does not, and a value like 9.0 falls to /server:.
            commandLine.addArgument((tfsVersion != null && tfsVersion.startsWith("20") && tfsVersion.compareTo("2010") >= 0
                ? "/collection:" : "/server:") + serverUrl);
        }
    }

    /**
     * @return the date as a tf version spec (D followed by the date in ISO form, UTC)
     */
    protected static String toVersionDate(Date date) {
        // Each call makes a new formatter set to UTC, so the result is D, then the UTC instant,
        // then a literal Z, whatever the JVM's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "D" + format.format(date);
    }

    /**
     * Reads the change sets of the server path (tf history /format:detailed): those after the label
     * or the changeset when one is given, else those within the date range.
     */
    protected ChangeLog readHistory(boolean withItems) throws CommandException {
        CommandLine commandLine = newTfCommandLine("history");
        commandLine.addArgument(serverPath);
        commandLine.addArgument("/recursive");
        commandLine.addArgument("/format:detailed");
        addServer(commandLine);
        String from;
        // The range start uses the label first, then a positive changeset, then the start date;
        // with none of these, C1 starts from the first changeset. The end is the end date or T.
        // For example, changeset 42 and no end date give /version:C42~T.
        if (label != null && label.length() > 0) {
            from = "L" + label;
        }
        else if (changeset > 0) {
            from = "C" + changeset;
        }
        else {
            from = getStartDate() == null ? "C1" : toVersionDate(getStartDate());
        }
        String to = getEndDate() == null ? "T" : toVersionDate(getEndDate());
        commandLine.addArgument("/version:" + from + "~" + to);
        String output = run(commandLine);

        ChangeLog result = new ChangeLog();
        ChangeSet current = null;
        StringBuilder comment = null;
        boolean inItems = false;
        // current is the change set being filled, comment is non-null while comment lines are
        // being collected, and inItems is true from Items: until a blank, notes or policy line.
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            if (line.startsWith("Changeset:")) {
                current = new ChangeSet();
                current.setId(line.substring("Changeset:".length()).trim());
                current.setModule(serverPath);
                result.addChangeSet(current);
                comment = null;
                inItems = false;
            }
            else if (current == null) {
                continue;
            }
            else if (line.startsWith("User:")) {
                current.setUser(line.substring("User:".length()).trim());
            }
            else if (line.startsWith("Date:")) {
                current.setDate(parseDate(line.substring("Date:".length()).trim()));
            }
            else if (line.startsWith("Comment:")) {
                comment = new StringBuilder();
            }
            else if (line.startsWith("Items:")) {
                // The comment is stored only when Items: ends it; a new Changeset: header before
                // that drops it.
                if (comment != null) {
                    current.setComment(comment.toString().trim());
                }
                comment = null;
                inItems = true;
            }
            else if (comment != null) {
                // Blank lines inside a comment are kept as empty lines, and the joined text is
                // trimmed when it is stored.
                comment.append(trimmed).append('\n');
            }
            else if (inItems && withItems && trimmed.length() > 0 && trimmed.contains("$/")) {
                int pathStart = trimmed.indexOf("$/");
                current.addChange(new Change(trimmed.substring(pathStart), trimmed.substring(0, pathStart).trim(), current.getId()));
            }
            else if (trimmed.length() == 0 || line.startsWith("Check-in Notes:") || line.startsWith("Policy")) {
                inItems = false;
            }
        }
        // The parsed log goes through the inherited applyDateRange, whichever way the range start
        // was chosen.
        return applyDateRange(result);
    }

    private static Date parseDate(String text) throws CommandException {
        // Patterns are tried in order with US names, and the first one that parses wins; an
        // exception naming the text is thrown only when none of them fits.
        String[] patterns = {"EEEE, MMMM d, yyyy h:mm:ss a", "M/d/yyyy h:mm:ss a", "yyyy-MM-dd HH:mm:ss", "EEE MMM d HH:mm:ss zzz yyyy"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            }
            catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new CommandException("Unable to read the changeset date '" + text + "'");
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setTfsVersion(String tfsVersion) {
        this.tfsVersion = tfsVersion;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public void setWorkspaceName(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setChangeset(int changeset) {
        this.changeset = changeset;
    }
}
