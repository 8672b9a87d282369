package com.torrotix.vcsdriver3;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.shell.StreamPump;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Base of the commands that drive a version control tool through its command line. A command
 * runs the tool (the configured command path, else the tool's plain name looked up on the PATH)
 * in its work directory with its environment variables, shows each command line and the tool's
 * error output in its own output, and parses what the tool writes to standard out.
 *
 * The change log commands also share the date range, the user and file excludes and the change
 * log file set here: {@link #writeChangeLog(ChangeLog)} drops what the excludes name, writes the
 * change log XML and returns the summary the steps read.
 */
public abstract class VcsCommand extends ShellCommand {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(VcsCommand.class);

    /** Check-ins of one user with one comment this close together belong to one change set. */
    private static final long SAME_CHECKIN_MILLIS = 5 * 60 * 1000L;

    private VString commandPath = null;
    private Date startDate = null;
    private Date endDate = null;
    private Path changelogXmlFilePath = null;
    private String[] userExcludeArray = null;
    private String[] fileExcludeArray = null;

    private transient Process currentProcess = null;

    protected VcsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the plain name of the tool's executable, used when no command path is set
     */
    protected abstract String getDefaultExecutable();

    /**
     * Commands of this family run one or more processes from their own execute().
     */
    @Override
    protected CommandLine buildCommandLine() throws CommandException {
        return newCommandLine();
    }

    //------------------------------------------------------------------------------------------
    // running the tool
    //------------------------------------------------------------------------------------------

    /**
     * @return the executable to run: the command path when set (a directory is taken as the one
     * holding the default executable), else the default executable name
     */
    protected String getExecutable() {
        String result = getDefaultExecutable();
        if (commandPath != null && !commandPath.isEmpty()) {
            String resolved = commandPath.getResolvedStr().trim();
            if (resolved.length() > 0) {
                File file = new File(resolved);
                result = file.isDirectory() ? new File(file, getDefaultExecutable()).getPath() : resolved;
            }
        }
        return result;
    }

    /**
     * @return a command line holding only the executable
     */
    protected CommandLine newCommandLine() {
        return new CommandLine(getExecutable());
    }

    /**
     * @return the work directory (resolved), or null when none is set
     */
    protected File getWorkDirFile() {
        return getWorkDir() == null ? null : getWorkDir().getPathFile();
    }

    /**
     * Runs the command line in the work directory and fails on a non-zero exit code.
     *
     * @return what the process wrote to standard out
     */
    protected String run(CommandLine commandLine) throws CommandException {
        return run(commandLine, getWorkDirFile(), null, true);
    }

    /**
     * Runs a process. Its standard out is returned (and shown unless it is parsed output the
     * caller shows itself); its error output goes to the command's output.
     *
     * @param dir the directory to run in, created when missing; null for the current one
     * @param input text for the process's standard input, or null for none
     * @param failOnError whether a non-zero exit code throws a ShellExitCodeException
     * @return what the process wrote to standard out
     */
    protected String run(CommandLine commandLine, File dir, String input, boolean failOnError)
    throws CommandException {
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new CommandException("Unable to create directory " + dir);
        }

        ProcessBuilder builder = new ProcessBuilder(commandLine.getCommandArray());
        builder.directory(dir);
        Map<String, String> env = builder.environment();
        for (Map.Entry<String, String> entry : getProcessEnvironment().entrySet()) {
            putEnvironmentVariable(env, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : getToolEnvironment().entrySet()) {
            putEnvironmentVariable(env, entry.getKey(), entry.getValue());
        }

        println("command line: " + commandLine);
        if (dir != null) {
            println("working directory: " + dir.getAbsolutePath());
        }

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        int exitCode;
        Process process = null;
        try {
            synchronized (this) {
                if (isAborted()) {
                    throw new CommandException("Command was aborted");
                }
                process = builder.start();
                currentProcess = process;
            }
            StreamPump outPump = new StreamPump(process.getInputStream(), stdout);
            StreamPump errPump = new StreamPump(process.getErrorStream(), new MaskingStream());
            outPump.pumpAsynchronously();
            errPump.pumpAsynchronously();
            OutputStream processIn = process.getOutputStream();
            try {
                if (input != null) {
                    processIn.write(input.getBytes(getCharset()));
                }
            }
            finally {
                IOUtils.closeQuietly(processIn);
            }
            exitCode = process.waitFor();
            outPump.waitForCompletion();
            errPump.waitForCompletion();
        }
        catch (IOException e) {
            throw new CommandException("Unable to run " + commandLine.getExecutable() + ": " + e.getMessage(), e);
        }
        catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while waiting for " + commandLine.getExecutable(), e);
        }
        finally {
            synchronized (this) {
                currentProcess = null;
            }
        }

        setExitCode(exitCode);
        if (isAborted()) {
            throw new CommandException("Command was aborted");
        }
        String output;
        try {
            output = stdout.toString(getCharset());
        }
        catch (UnsupportedEncodingException e) {
            output = stdout.toString();
        }
        if (failOnError && exitCode != 0) {
            if (output.trim().length() > 0) {
                println(output);
            }
            throw new ShellExitCodeException(commandLine.getExecutable() + " failed with exit code: " + exitCode, exitCode);
        }
        return output;
    }

    private static void putEnvironmentVariable(Map<String, String> env, String name, String value) {
        if (value == null) {
            env.remove(name);
        }
        else {
            env.put(name, value);
        }
    }

    /**
     * @return variables the tool itself needs (such as a password it reads from the
     * environment); they are not shown
     */
    protected Map<String, String> getToolEnvironment() {
        return java.util.Collections.emptyMap();
    }

    /**
     * @return the charset the tool's output is read in
     */
    protected String getCharset() {
        return "UTF-8";
    }

    @Override
    public void abort() throws CommandException {
        super.abort();
        synchronized (this) {
            if (currentProcess != null) {
                currentProcess.destroy();
            }
        }
    }

    /**
     * Shows the process's error output line by line, masked, in the command's output.
     */
    private class MaskingStream extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public void write(int b) {
            if (b == '\n') {
                flushLine();
            }
            else if (b != '\r') {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            flushLine();
        }

        @Override
        public void close() {
            flushLine();
        }

        private void flushLine() {
            if (line.size() > 0) {
                try {
                    println(line.toString(getCharset()));
                }
                catch (UnsupportedEncodingException e) {
                    println(line.toString());
                }
                line.reset();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // change logs
    //------------------------------------------------------------------------------------------

    /**
     * Removes from the change log the change sets of excluded users and the changes of excluded
     * files; a change set left with no change is dropped too.
     */
    protected ChangeLog applyExcludes(ChangeLog changeLog) {
        FileNameFilter fileFilter = new FileNameFilter(fileExcludeArray);
        ChangeLog filtered = new ChangeLog();
        for (ChangeSet changeSet : changeLog.getChangeSetList()) {
            if (isUserExcluded(changeSet.getUser())) {
                continue;
            }
            Change[] changes = changeSet.getChangeArray();
            boolean hadChanges = changes.length > 0;
            for (Change change : changes) {
                if (!fileFilter.isIncluded(change.getPath())) {
                    changeSet.removeChange(change);
                }
            }
            if (!hadChanges || changeSet.getChangeArray().length > 0) {
                filtered.addChangeSet(changeSet);
            }
        }
        return filtered;
    }

    /**
     * @return true if the user is one of the excluded users (case is ignored)
     */
    protected boolean isUserExcluded(String user) {
        boolean result = false;
        if (user != null && userExcludeArray != null) {
            for (String exclude : userExcludeArray) {
                if (exclude != null && exclude.trim().equalsIgnoreCase(user.trim())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Drops the change sets outside the date range (either end may be open). Change sets without
     * a date are kept.
     */
    protected ChangeLog applyDateRange(ChangeLog changeLog) {
        return applyDateRange(changeLog.getChangeSetList());
    }

    /**
     * @return a change log of the change sets within the date range (either end may be open), in
     * their order; change sets without a date are kept
     */
    protected ChangeLog applyDateRange(Collection<ChangeSet> changeSets) {
        ChangeLog filtered = new ChangeLog();
        for (ChangeSet changeSet : changeSets) {
            Date date = changeSet.getDate();
            if (date == null
                || ((startDate == null || !date.before(startDate)) && (endDate == null || !date.after(endDate)))) {
                filtered.addChangeSet(changeSet);
            }
        }
        return filtered;
    }

    /**
     * @return the change set among the given ones by the same user with the same comment (a change
     * set without a comment has the empty one) whose date lies within five minutes of the date, or
     * null; tools that record each file's check-in alone are read into change sets this way
     */
    protected static ChangeSet findSameCheckin(Collection<ChangeSet> changeSets, String user, String comment,
            Date date) {
        ChangeSet result = null;
        for (ChangeSet candidate : changeSets) {
            String candidateComment = candidate.getComment() == null ? "" : candidate.getComment();
            if (user.equals(candidate.getUser()) && comment.equals(candidateComment)
                && Math.abs(candidate.getDate().getTime() - date.getTime()) <= SAME_CHECKIN_MILLIS) {
                result = candidate;
                break;
            }
        }
        return result;
    }

    /**
     * Applies the excludes, writes the change log to the change log file (when one is set) and
     * returns its summary.
     */
    protected ChangeLogSummary writeChangeLog(ChangeLog fullChangeLog) throws CommandException {
        ChangeLog changeLog = applyExcludes(fullChangeLog);
        if (changelogXmlFilePath != null) {
            File file = changelogXmlFilePath.getPathFile();
            File dir = file.getAbsoluteFile().getParentFile();
            OutputStream out = null;
            try {
                if (dir != null) {
                    FileUtils.forceMkdir(dir);
                }
                out = new FileOutputStream(file);
                new ChangeLogXmlWriter().write(changeLog, out);
            }
            catch (IOException e) {
                throw new CommandException("Unable to write the change log " + file + ": " + e.getMessage(), e);
            }
            finally {
                IOUtils.closeQuietly(out);
            }
            log.debug("Wrote change log " + file);
        }
        ChangeLogSummary result = new ChangeLogSummary(changeLog);
        println("Found " + result.getChangeCount() + " change set(s)");
        return result;
    }

    /**
     * Applies the user excludes (and the file excludes, where the log has files) and returns the
     * summary of the change log, whose user map the get-users steps record.
     */
    protected ChangeLogSummary summarizeUsers(ChangeLog fullChangeLog) {
        ChangeLog changeLog = applyExcludes(fullChangeLog);
        ChangeLogSummary result = new ChangeLogSummary(changeLog);
        Iterator<String> users = result.getUser2DateMap().keySet().iterator();
        println("Found " + result.getUser2DateMap().size() + " user(s)");
        while (users.hasNext()) {
            println("    " + users.next());
        }
        return result;
    }

    /**
     * Deletes the work directory and everything in it.
     */
    protected void deleteWorkDir() throws CommandException {
        File dir = getWorkDirFile();
        if (dir == null) {
            throw new CommandException("No working directory to clean up");
        }
        println("Deleting " + dir.getAbsolutePath());
        try {
            if (dir.exists()) {
                FileUtils.forceDelete(dir);
            }
        }
        catch (IOException e) {
            throw new CommandException("Unable to delete " + dir + ": " + e.getMessage(), e);
        }
    }

    //------------------------------------------------------------------------------------------
    // properties
    //------------------------------------------------------------------------------------------

    public VString getCommandPath() {
        return commandPath;
    }

    public void setCommandPath(VString commandPath) {
        this.commandPath = commandPath;
    }

    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath == null ? null : new VString(commandPath);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Path getChangelogXmlFilePath() {
        return changelogXmlFilePath;
    }

    public void setChangelogXmlFilePath(Path changelogXmlFilePath) {
        this.changelogXmlFilePath = changelogXmlFilePath;
    }

    public String[] getUserExcludeArray() {
        return userExcludeArray;
    }

    public void setUserExcludeArray(String[] userExcludeArray) {
        this.userExcludeArray = userExcludeArray;
    }

    public String[] getFileExcludeArray() {
        return fileExcludeArray;
    }

    public void setFileExcludeArray(String[] fileExcludeArray) {
        this.fileExcludeArray = fileExcludeArray;
    }
}
