/*
 * Supplies the parts shared by the SourceSafe commands. These are ss as the executable and an
 * SSDIR environment taken from root. A builder starts every line with the command, the project,
 * the credentials and -I-Y. A history reader turns the text of "ss History -R" into sorted,
 * date-filtered change sets. Subclasses fill the fields through the setters before execute builds
 * their lines. readHistory also uses the start and end dates kept by the base class.
 */
package com.torrotix.vcsdriver3.vss;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the Visual SourceSafe commands: the database (SSDIR), the credentials and the project
 * every ss command line uses.
 */
public abstract class VssCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    /**
     * This value reaches ss only as the SSDIR variable, not as an argument.
     */
    protected String root;
    protected String username;
    protected String password;
    protected String project;

    protected VssCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "ss";
    }

    @Override
    protected Map<String, String> getToolEnvironment() {
        // When no root is set, the map is empty and no SSDIR value is supplied by this class.
        Map<String, String> result = Collections.emptyMap();
        if (root != null && root.length() > 0) {
            result = Collections.singletonMap("SSDIR", root);
        }
        return result;
    }

    /**
     * @return an ss command line for the command on the project, with the credentials and the
     * answer-yes option
     */
    protected CommandLine newSsCommandLine(String command) {
        CommandLine result = newCommandLine();
        result.addArgument(command);
        result.addArgument(project);
        if (username != null && username.length() > 0) {
            // Credentials go in one argument: user "bob" with password "pw" gives "-Ybob,pw". With
            // a null or empty password it is just "-Ybob", and with no user name the argument is
            // left out.
            result.addArgument("-Y" + username + (password == null || password.length() == 0 ? "" : "," + password));
        }
        result.addArgument("-I-Y");
        return result;
    }

    /**
     * @return the date as ss reads it (M/d/yy;h:mma)
     */
    protected static String toVssDate(Date date) {
        // The US format ends the time with "AM" or "PM".
        String text = new SimpleDateFormat("M/d/yy;h:mma", Locale.US).format(date);
        // Dropping the last character and lowercasing turns a time ending "1:07PM" into "1:07p",
        // the short marker form that the history parser below completes again.
        return text.substring(0, text.length() - 1).toLowerCase(Locale.US);
    }

    /**
     * Reads the project's history within the date range (ss History -R); the versions of one user
     * with one comment within five minutes are one change set.
     */
    protected ChangeLog readHistory() throws CommandException {
        CommandLine commandLine = newSsCommandLine("History");
        commandLine.addArgument("-R");
        if (getStartDate() != null || getEndDate() != null) {
            // The end date comes first, then "~" and the start date. Either side may be missing,
            // so only a start date yields "-Vd~" plus that date. With neither date the option is
            // left out.
            commandLine.addArgument("-Vd" + (getEndDate() == null ? "" : toVssDate(getEndDate()))
                + (getStartDate() == null ? "" : "~" + toVssDate(getStartDate())));
        }
        String output = run(commandLine);

        List<ChangeSet> sets = new ArrayList<ChangeSet>();
        // Parses the Date and Time fields of a User line together, with a space between them.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy h:mma", Locale.US);
        // The user group is lazy and the spacing around it is dropped, so a user name may contain
        // spaces but keeps none at its ends.
        Pattern userLine = Pattern.compile("^User:\\s*(.*?)\\s+Date:\\s*(\\S+)\\s+Time:\\s*(\\S+)\\s*$");
        String file = null;
        String version = null;
        String user = null;
        Date date = null;
        String action = null;
        StringBuilder comment = null;
        // A pending version is flushed only when the next "*****" or "Version" line arrives. The
        // appended "*****" line makes the last entry of the output flush too.
        for (String line : (output + "\n*****").split("\r?\n")) {
            // A version is recorded only once a User line has set both user and date. Lines before
            // the first User line produce nothing.
            if ((line.startsWith("*****") || line.startsWith("Version")) && user != null && date != null) {
                String text = comment == null ? "" : comment.toString().trim();
                // The trimmed comment, the user and the date look up an existing set to join.
                // Otherwise a new set is started with this project as its module.
                ChangeSet changeSet = findSameCheckin(sets, user, text, date);
                if (changeSet == null) {
                    changeSet = new ChangeSet();
                    changeSet.setUser(user);
                    changeSet.setDate(date);
                    changeSet.setComment(text);
                    changeSet.setModule(project);
                    sets.add(changeSet);
                }
                changeSet.addChange(new Change(file, action, version));
                // Only the per-version fields are cleared. The file name and version carry over
                // until a later header line replaces them.
                user = null;
                date = null;
                action = null;
                comment = null;
            }
            Matcher m;
            if (line.startsWith("*****")) {
                // Asterisks are stripped to get the file name. An all-asterisk line such as the
                // appended sentinel keeps the previous name.
                String name = line.replace("*", "").trim();
                if (name.length() > 0) {
                    file = name;
                }
            }
            else if (line.startsWith("Version")) {
                version = line.substring("Version".length()).trim();
            }
            else if ((m = userLine.matcher(line)).matches()) {
                user = m.group(1);
                try {
                    // A time ending in "p" or "a" gets an "m", so "1:07p" reads as "1:07pm". A
                    // time already ending in "m" is left as it is.
                    date = format.parse(m.group(2) + " " + m.group(3) + (m.group(3).endsWith("m") ? "" : "m"));
                }
                catch (ParseException e) {
                    // A single unreadable date aborts the whole history read.
                    throw new CommandException("Unable to read the history date '" + line + "'", e);
                }
            }
            else if (user != null && line.startsWith("Comment:")) {
                // From here every following line joins the comment until the next flush, blank
                // lines included. The trailing blank lines are removed by the trim at flush.
                comment = new StringBuilder(line.substring("Comment:".length()).trim());
            }
            else if (user != null && comment != null) {
                comment.append('\n').append(line);
            }
            else if (user != null && line.trim().length() > 0 && action == null) {
                action = line.trim();
            }
        }
        // The sets are ordered by ChangeSet's own ordering before applyDateRange gets them.
        Collections.sort(sets);
        return applyDateRange(sets);
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        // Besides being stored, the password is passed to addSecureValue.
        addSecureValue(password);
    }

    public void setProject(String project) {
        this.project = project;
    }
}
