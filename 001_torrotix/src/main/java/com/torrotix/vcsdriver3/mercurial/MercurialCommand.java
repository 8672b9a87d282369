package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Mercurial commands. They run hg in the repository's directory (the work directory),
 * except the clone, which runs in the directory the clone is made in.
 */
public abstract class MercurialCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    /** Separate the records and fields of the log template of {@link #readLog}. */
    private static final String RECORD = "\u001e";
    private static final String FIELD = "\u001f";

    private String repoUrl;

    protected MercurialCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "hg";
    }

    /**
     * hg is run without the user's configuration changing its output, and without prompting.
     */
    @Override
    protected Map<String, String> getToolEnvironment() {
        return Collections.singletonMap("HGPLAIN", "1");
    }

    protected CommandLine newHgCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        result.addArgument("--noninteractive");
        return result;
    }

    /**
     * @return the date as hg reads it without doubt: seconds since the epoch and a zero offset
     */
    protected static String toHgDate(Date date) {
        return (date.getTime() / 1000) + " 0";
    }

    /**
     * Reads the change sets within the date range.
     *
     * @param withFiles whether to read the changed files too
     */
    protected ChangeLog readLog(boolean withFiles) throws CommandException {
        CommandLine commandLine = newHgCommandLine("log");
        String files = withFiles
            ? "{file_adds % 'A {file}\\n'}{file_mods % 'M {file}\\n'}{file_dels % 'R {file}\\n'}"
            : "";
        commandLine.addArgument("--template",
            "\\x1e{node}\\x1f{author|person}\\x1f{date|hgdate}\\x1f{branch}\\x1f{desc}\\x1f" + files);
        if (getStartDate() != null && getEndDate() != null) {
            commandLine.addArgument("-d", toHgDate(getStartDate()) + " to " + toHgDate(getEndDate()));
        }
        else if (getStartDate() != null) {
            commandLine.addArgument("-d", ">" + toHgDate(getStartDate()));
        }
        else if (getEndDate() != null) {
            commandLine.addArgument("-d", "<" + toHgDate(getEndDate()));
        }
        return applyDateRange(parseLog(run(commandLine)));
    }

    /**
     * Parses the output of the log template of {@link #readLog}.
     */
    static ChangeLog parseLog(String output) {
        ChangeLog result = new ChangeLog();
        for (String record : output.split(RECORD)) {
            String[] fields = record.split(FIELD, -1);
            if (fields.length < 6) {
                continue;
            }
            ChangeSet changeSet = new ChangeSet();
            changeSet.setId(fields[0].trim());
            changeSet.setUser(fields[1]);
            String seconds = fields[2].trim().split("\\s+")[0];
            changeSet.setDate(new Date((long) (Double.parseDouble(seconds) * 1000)));
            changeSet.setBranch(fields[3]);
            changeSet.setComment(fields[4]);
            for (String line : fields[5].split("\r?\n")) {
                if (line.length() > 2 && line.charAt(1) == ' ') {
                    String type = line.charAt(0) == 'A' ? "added" : line.charAt(0) == 'R' ? "deleted" : "modified";
                    changeSet.addChange(new Change(line.substring(2), type, changeSet.getId()));
                }
            }
            result.addChangeSet(changeSet);
        }
        return result;
    }

    public String getRepoUrl() {
        return repoUrl;
    }

    public void setRepoUrl(String repoUrl) {
        this.repoUrl = repoUrl;
    }
}
