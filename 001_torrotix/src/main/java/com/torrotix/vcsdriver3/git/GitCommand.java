package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.util.Date;
import java.util.Set;

/**
 * Base of the Git commands. They run git in the repository's directory (the work directory), except
 * the clone, which runs in the directory the clone is made in.
 */
public abstract class GitCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    /** Separates the records and fields of the log format read by {@link #readLog}. */
    private static final char RECORD = '\u001e';
    private static final char FIELD = '\u001f';

    private String repoUrl;

    protected GitCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "git";
    }

    protected CommandLine newGitCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        return result;
    }

    /**
     * @return the remote to talk to: the repository URL when set, else origin
     */
    protected String getRemote() {
        return repoUrl != null && repoUrl.length() > 0 ? repoUrl : "origin";
    }

    /**
     * @return seconds since the epoch, the date form git reads without doubt
     */
    protected static String toGitDate(Date date) {
        return "@" + (date.getTime() / 1000);
    }

    /**
     * Reads the commits reachable from HEAD within the date range.
     *
     * @param withFiles whether to read the changed files too
     */
    protected ChangeLog readLog(boolean withFiles) throws CommandException {
        CommandLine commandLine = newGitCommandLine("log");
        commandLine.addArgument("--pretty=format:" + RECORD + "%H" + FIELD + "%an" + FIELD + "%ct" + FIELD + "%B" + FIELD);
        if (withFiles) {
            commandLine.addArgument("--name-status");
            commandLine.addArgument("--no-renames");
        }
        if (getStartDate() != null) {
            commandLine.addArgument("--since=" + toGitDate(getStartDate()));
        }
        if (getEndDate() != null) {
            commandLine.addArgument("--until=" + toGitDate(getEndDate()));
        }
        commandLine.addArgument("HEAD");
        commandLine.addArgument("--");
        return applyDateRange(parseLog(run(commandLine)));
    }

    /**
     * Parses the output of the log format of {@link #readLog}.
     */
    static ChangeLog parseLog(String output) {
        ChangeLog result = new ChangeLog();
        for (String record : output.split(String.valueOf(RECORD))) {
            String[] fields = record.split(String.valueOf(FIELD), -1);
            if (fields.length < 5) {
                continue;
            }
            ChangeSet changeSet = new ChangeSet();
            changeSet.setId(fields[0].trim());
            changeSet.setUser(fields[1]);
            changeSet.setDate(new Date(Long.parseLong(fields[2].trim()) * 1000L));
            changeSet.setComment(fields[3].trim());
            for (String line : fields[4].split("\r?\n")) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    changeSet.addChange(new Change(line.substring(tab + 1), toChangeType(line.substring(0, tab)),
                        changeSet.getId()));
                }
            }
            result.addChangeSet(changeSet);
        }
        return result;
    }

    private static String toChangeType(String status) {
        String result = status;
        if (status.startsWith("A")) {
            result = "added";
        }
        else if (status.startsWith("M")) {
            result = "modified";
        }
        else if (status.startsWith("D")) {
            result = "deleted";
        }
        else if (status.startsWith("T")) {
            result = "type-changed";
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
