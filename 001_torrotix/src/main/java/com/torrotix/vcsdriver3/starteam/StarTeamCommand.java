/*
 * Holds the settings shared by the StarTeam commands, and turns them into stcmd command lines
 * through newStcmdCommandLine. That method packs server, credentials, project, view and folder
 * into one -p address. readHistory runs "hist -is" and parses its text output into change sets
 * grouped by author and comment, then applies the date range. label builds and runs a label
 * command. One dateFormat field serves both to write dates for stcmd and to read dates from its
 * history output, so it must match the server's date text.
 */
package com.torrotix.vcsdriver3.starteam;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the StarTeam commands: the server, the credentials and the project, view and folder
 * every stcmd command line addresses. The StarTeam SDK jar, when given, is put on the CLASSPATH.
 */
public abstract class StarTeamCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String server;
    protected String port;
    protected String user;
    protected String password;
    protected String passFileName;
    protected String project;
    protected String view;
    protected String folder;
    /**
     * When set and non-empty, its resolved string becomes the only CLASSPATH entry in the tool
     * environment.
     */
    protected VString jarPath;
    /**
     * A null value means the default "MM/dd/yyyy h:mm:ss a" pattern with Locale.US, in
     * toStarTeamDate and in readHistory.
     */
    protected SimpleDateFormat dateFormat;

    protected StarTeamCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "stcmd";
    }

    /**
     * Lets the work directory be set as a Path under the name workDirectory. It simply passes the
     * value to setWorkDir.
     */
    public void setWorkDirectory(Path workDirectory) {
        setWorkDir(workDirectory);
    }

    @Override
    protected Map<String, String> getToolEnvironment() {
        // With no jar path, an empty map is returned and no variables are added.
        Map<String, String> result = Collections.emptyMap();
        if (jarPath != null && !jarPath.isEmpty()) {
            result = Collections.singletonMap("CLASSPATH", jarPath.getResolvedStr());
        }
        return result;
    }

    /**
     * @return an stcmd command line for the subcommand, addressing user:password@server:port/project/view/folder
     */
    protected CommandLine newStcmdCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        StringBuilder address = new StringBuilder();
        if (user != null && user.length() > 0) {
            address.append(user);
            // The password goes into the address only when no password file is set. Otherwise it
            // is left out and -pwdfile is passed below. User u, password p, server s, port 5000,
            // project P, view V and folder "/src" give "u:p@s:5000/P/V/src".
            if (password != null && (passFileName == null || passFileName.length() == 0)) {
                address.append(':').append(password);
            }
            address.append('@');
        }
        // Server, port and project are always appended; only the view and the folder are optional.
        address.append(server).append(':').append(port).append('/').append(project).append('/');
        if (view != null && view.length() > 0) {
            address.append(view).append('/');
        }
        if (folder != null && folder.length() > 0) {
            // A leading slash is stripped because the address already ends in '/'. This avoids a
            // doubled separator.
            address.append(folder.startsWith("/") ? folder.substring(1) : folder);
        }
        result.addArgument("-p", address.toString());
        if (passFileName != null && passFileName.length() > 0) {
            result.addArgument("-pwdfile", passFileName);
        }
        result.addArgument("-x");
        result.addArgument("-nologo");
        return result;
    }

    /**
     * @return the date as stcmd reads it (in the configured format)
     */
    protected String toStarTeamDate(Date date) {
        // Locale.US fixes the English AM/PM markers for the "a" field.
        SimpleDateFormat format = dateFormat != null ? dateFormat : new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
        return format.format(date);
    }

    /**
     * Reads the file revisions of the folder (stcmd hist -is) made within the date range; the
     * revisions of one author with one comment are one change set.
     */
    protected ChangeLog readHistory() throws CommandException {
        CommandLine commandLine = newStcmdCommandLine("hist");
        commandLine.addArgument("-is");
        String output = run(commandLine);

        SimpleDateFormat format = dateFormat != null ? dateFormat : new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.US);
        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        // Captures the first non-space token after "Revision:"; any text after it on the line is
        // ignored.
        Pattern revisionLine = Pattern.compile("^Revision:\\s*(\\S+).*$");
        // The lazy author group stops at the last whitespace before "Date:". "Author: A B  Date:
        // x" therefore gives author "A B" and date text "x".
        Pattern authorLine = Pattern.compile("^Author:\\s*(.*?)\\s+Date:\\s*(.*)$");
        String folderPath = "";
        String file = null;
        String revision = null;
        String author = null;
        Date date = null;
        StringBuilder comment = null;
        // The appended "----" line is a sentinel that flushes the last revision. Without it, the
        // final revision in the output would be dropped.
        for (String line : (output + "\n----").split("\r?\n")) {
            // A Revision line counts as an end as well. The pending revision is flushed before the
            // branch below reads the new revision number.
            boolean end = line.startsWith("----") || line.startsWith("====") || revisionLine.matcher(line).matches();
            // A revision with no parsed Author/Date line is dropped.
            if (end && revision != null && date != null) {
                String text = comment == null ? "" : comment.toString().trim();
                String key = author + "\u001f" + text;
                ChangeSet changeSet = sets.get(key);
                if (changeSet == null) {
                    changeSet = new ChangeSet();
                    changeSet.setUser(author);
                    changeSet.setDate(date);
                    changeSet.setComment(text);
                    changeSet.setModule(project + "/" + view);
                    sets.put(key, changeSet);
                }
                else if (date.after(changeSet.getDate())) {
                    changeSet.setDate(date);
                }
                // folderPath is "" until the first Folder line, so files seen before it have no
                // folder prefix.
                changeSet.addChange(new Change(folderPath + file, "modified", revision));
                // The author, file and folder carry over; only the per-revision state is cleared.
                revision = null;
                date = null;
                comment = null;
            }
            Matcher m;
            if (line.startsWith("Folder:")) {
                String text = line.substring("Folder:".length()).trim();
                // Folder text "src  (x)" is cut at the double space before "(" and gives "src/".
                // Text with no such marker is kept whole.
                int paren = text.indexOf("  (");
                folderPath = (paren > 0 ? text.substring(0, paren) : text).trim() + "/";
            }
            else if (line.startsWith("History for:")) {
                file = line.substring("History for:".length()).trim();
            }
            else if ((m = revisionLine.matcher(line)).matches()) {
                revision = m.group(1);
            }
            else if (revision != null && (m = authorLine.matcher(line)).matches()) {
                author = m.group(1).trim();
                try {
                    // Parsing uses the same format as toStarTeamDate, so a custom dateFormat must
                    // also match the history output.
                    date = format.parse(m.group(2).trim());
                }
                catch (ParseException e) {
                    throw new CommandException("Unable to read the revision date '" + m.group(2) + "'", e);
                }
                comment = new StringBuilder();
            }
            else if (comment != null) {
                comment.append(line).append('\n');
            }
        }
        return applyDateRange(sets.values());
    }

    /**
     * Attaches the label to the folder's files: to the revisions of the date (or of the replaced
     * label) when one is given, else to the newest ones.
     */
    protected void label(String label, String message, Date date, String replaceLabel) throws CommandException {
        // The label is checked first, so no command runs without one.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newStcmdCommandLine("label");
        commandLine.addArgument("-nl", label);
        if (message != null && message.length() > 0) {
            commandLine.addArgument("-d", message);
        }
        commandLine.addArgument("-b");
        // replaceLabel takes precedence over the date. Replace label L1 gives "-cfgl L1", and a
        // date alone gives "-cfgd" with the formatted date. With neither set, no configuration
        // option is added.
        if (replaceLabel != null && replaceLabel.length() > 0) {
            commandLine.addArgument("-cfgl", replaceLabel);
        }
        else if (date != null) {
            commandLine.addArgument("-cfgd", toStarTeamDate(date));
        }
        println(run(commandLine));
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
        // Registers the password as a secure value, alongside the values given to the constructor.
        addSecureValue(password);
    }

    public void setPassFileName(String passFileName) {
        this.passFileName = passFileName;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setJarPath(VString jarPath) {
        this.jarPath = jarPath;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }
}
