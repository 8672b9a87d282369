/*
 * Shared base of the p4 commands: it holds the connection settings filled by the setters, builds
 * each p4 command line with the same global options, and hands credentials to p4 through the
 * environment. Subclasses call newP4CommandLine, run the line and parse the text p4 prints;
 * readChanges does this for the change log and user commands, turning p4 changes and p4 describe
 * output into a ChangeLog. Dates go to the server in toP4Date and come back in readChanges through
 * the same time zone or hour offset, so both must be given the same pair.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the Perforce commands: the server, the credentials, the client (workspace) and the
 * ticket file every p4 command line uses.
 */
public abstract class PerforceCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String port;
    protected String username;
    protected String password;
    protected String client;
    protected String ticketFile;
    protected String charset;
    protected String commandCharset;
    protected VString workspacePath;

    protected PerforceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "p4";
    }

    /**
     * @return a p4 command line with the global options and the subcommand
     */
    protected CommandLine newP4CommandLine(String subcommand) {
        // The global options must come before the subcommand for p4 to read them as global, so
        // they are added first; addOption leaves out each one that is null or empty.
        CommandLine result = newCommandLine();
        addOption(result, "-p", port);
        addOption(result, "-u", username);
        addOption(result, "-c", client);
        addOption(result, "-C", charset);
        addOption(result, "-Q", commandCharset);
        result.addArgument(subcommand);
        return result;
    }

    private static void addOption(CommandLine commandLine, String option, String value) {
        if (value != null && value.length() > 0) {
            commandLine.addArgument(option, value);
        }
    }

    /**
     * The ticket file, when set, is given to p4 as P4TICKETS; else the password as P4PASSWD.
     */
    @Override
    protected Map<String, String> getToolEnvironment() {
        Map<String, String> result = new HashMap<String, String>();
        // The ticket file wins: when both it and the password are set, P4PASSWD is not put in the
        // environment.
        if (ticketFile != null && ticketFile.length() > 0) {
            result.put("P4TICKETS", ticketFile);
        }
        else if (password != null && password.length() > 0) {
            result.put("P4PASSWD", password);
        }
        return result;
    }

    /**
     * @return the client's whole view as a file spec
     */
    protected String getClientFileSpec() {
        // For client ws1 this gives //ws1/..., every file mapped into that client.
        return "//" + client + "/...";
    }

    /**
     * @return the date as a p4 revision (@yyyy/MM/dd:HH:mm:ss) on the server's clock: in the
     * server's time zone when known, else shifted by the difference (in hours) of the server's clock
     */
    protected static String toP4Date(Date date, TimeZone serverTimezone, double timezoneDifference) {
        // Example: with no server zone and a difference of 2.5, the time is moved forward by
        // 9,000,000 ms, so 10:00:00 on the local clock is written as 12:30:00. With a server zone,
        // the instant stays the same and only the zone used for formatting changes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss");
        Date shifted = date;
        if (serverTimezone != null) {
            format.setTimeZone(serverTimezone);
        }
        else {
            // The product is cast to long only after multiplying, so fractional hours such as 5.5
            // keep their minutes.
            shifted = new Date(date.getTime() + (long) (timezoneDifference * 3600 * 1000));
        }
        return "@" + format.format(shifted);
    }

    /**
     * @return the value of a "Field:" line of a p4 form or report, or null
     */
    protected static String getFormField(String form, String field) {
        String result = null;
        for (String line : form.split("\r?\n")) {
            // Only the first line that starts with the field name and a colon counts. For example,
            // "Root:\t/ws/a" gives "/ws/a" once the tab is trimmed.
            if (line.startsWith(field + ":")) {
                result = line.substring(field.length() + 1).trim();
                break;
            }
        }
        return result;
    }

    /**
     * Reads the submitted changes of the client's view within the date range (p4 changes -l -t),
     * with their files when asked (p4 describe -s).
     */
    protected ChangeLog readChanges(TimeZone serverTimezone, double timezoneDifference, boolean withFiles)
    throws CommandException {
        CommandLine commandLine = newP4CommandLine("changes");
        commandLine.addArgument("-s", "submitted");
        commandLine.addArgument("-l");
        commandLine.addArgument("-t");
        // Range examples: with both dates, //ws/...@2010/01/01:00:00:00,2010/01/31:00:00:00
        // (substring(1) drops the second @); with a start only, the range ends at now; with an end
        // only, a single @date selects changes up to it; with neither, the whole history is read.
        String range = "";
        if (getStartDate() != null) {
            range = toP4Date(getStartDate(), serverTimezone, timezoneDifference) + ","
                + (getEndDate() != null ? toP4Date(getEndDate(), serverTimezone, timezoneDifference).substring(1) : "now");
        }
        else if (getEndDate() != null) {
            range = toP4Date(getEndDate(), serverTimezone, timezoneDifference);
        }
        commandLine.addArgument(getClientFileSpec() + range);
        String output = run(commandLine);

        // With -t, p4 changes prints dates as yyyy/MM/dd HH:mm:ss on the server clock. They are
        // parsed in the server zone when one is known; otherwise they are parsed in the JVM
        // default zone and shifted back by timezoneDifference, which undoes what toP4Date did.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (serverTimezone != null) {
            format.setTimeZone(serverTimezone);
        }
        // Example: "Change 42 on 2010/01/31 12:00:00 by build@ws1 'fix'" gives id 42, date text
        // "2010/01/31 12:00:00", user build and client ws1.
        Pattern header = Pattern.compile("^Change (\\d+) on (\\S+ \\S+) by ([^@]+)@(\\S+).*$");
        ChangeLog result = new ChangeLog();
        ChangeSet current = null;
        StringBuilder comment = new StringBuilder();
        for (String line : output.split("\r?\n")) {
            Matcher m = header.matcher(line);
            if (m.matches()) {
                // A new header closes the previous change set, whose comment lines have been
                // gathered since its own header.
                if (current != null) {
                    current.setComment(comment.toString());
                }
                comment.setLength(0);
                current = new ChangeSet();
                current.setId(m.group(1));
                current.setUser(m.group(3));
                try {
                    Date date = format.parse(m.group(2));
                    if (serverTimezone == null) {
                        date = new Date(date.getTime() - (long) (timezoneDifference * 3600 * 1000));
                    }
                    current.setDate(date);
                }
                catch (ParseException e) {
                    throw new CommandException("Unable to read the p4 change date '" + m.group(2) + "'", e);
                }
                current.setProperty("client", m.group(4));
                result.addChangeSet(current);
            }
            else if (current != null && line.startsWith("\t")) {
                if (comment.length() > 0) {
                    comment.append('\n');
                }
                comment.append(line.substring(1));
            }
        }
        // The last change set has no header after it, so its comment is set here, after the loop.
        if (current != null) {
            current.setComment(comment.toString());
        }

        if (withFiles) {
            Pattern file = Pattern.compile("^\\.\\.\\. (//[^#]+)#(\\d+) (\\S+).*$");
            // p4 describe is run once per change set, so asking for files costs one more p4
            // process for each change.
            for (ChangeSet changeSet : result.getChangeSetList()) {
                CommandLine describe = newP4CommandLine("describe");
                describe.addArgument("-s");
                describe.addArgument(changeSet.getId());
                for (String line : run(describe).split("\r?\n")) {
                    Matcher m = file.matcher(line);
                    if (m.matches()) {
                        // Example: "... //depot/a.c#3 edit" gives path //depot/a.c, revision 3 and
                        // action edit, passed to Change as path, action, revision.
                        changeSet.addChange(new Change(m.group(1), m.group(3), m.group(2)));
                    }
                }
            }
        }
        return result;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        // The password is also registered with addSecureValue; it reaches p4 only through the
        // environment, never the command line.
        addSecureValue(password);
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setTicketFile(String ticketFile) {
        this.ticketFile = ticketFile;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCommandCharset(String commandCharset) {
        this.commandCharset = commandCharset;
    }

    public VString getWorkspacePath() {
        return workspacePath;
    }

    public void setWorkspacePath(VString workspacePath) {
        this.workspacePath = workspacePath;
    }
}
