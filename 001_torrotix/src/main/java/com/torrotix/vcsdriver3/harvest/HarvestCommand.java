package com.torrotix.vcsdriver3.harvest;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * Base of the CA Harvest commands: the broker, the credentials, the project (environment), state,
 * view path, process and package every h* command line uses. The command location is the
 * directory holding the Harvest commands.
 */
public abstract class HarvestCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected VString commandLocation;
    protected String broker;
    protected String username;
    protected String password;
    protected String project;
    protected String state;
    protected String viewPath;
    protected String processName;
    protected String packageName;
    protected String[] filePatternArray;
    protected TimeZone timeZone;

    protected HarvestCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "hco";
    }

    /**
     * @return a command line for the Harvest command (hco, hci, hpp ...) with the broker, the
     * credentials and the project
     */
    protected CommandLine newHarvestCommandLine(String command) {
        String executable = command;
        if (commandLocation != null && !commandLocation.isEmpty()) {
            executable = new File(commandLocation.getResolvedStr(), command).getPath();
        }
        CommandLine result = new CommandLine(executable);
        addOption(result, "-b", broker);
        addOption(result, "-usr", username);
        addOption(result, "-pw", password);
        addOption(result, "-en", project);
        return result;
    }

    protected static void addOption(CommandLine commandLine, String option, String value) {
        if (value != null && value.length() > 0) {
            commandLine.addArgument(option, value);
        }
    }

    /**
     * @return a command line for the package command (hpp, hdp, hap) with the state and the
     * process; the caller adds the packages
     * @throws CommandException when no packages are given
     */
    protected CommandLine newPackageCommandLine(String command, String[] packageNames) throws CommandException {
        if (packageNames == null || packageNames.length == 0) {
            throw new CommandException("No packages given");
        }
        CommandLine result = newHarvestCommandLine(command);
        addOption(result, "-st", state);
        addOption(result, "-pn", processName);
        return result;
    }

    /**
     * Adds the file patterns (all files when there are none).
     */
    protected void addFilePatterns(CommandLine commandLine) {
        if (filePatternArray != null && filePatternArray.length > 0) {
            for (String pattern : filePatternArray) {
                commandLine.addArgument(pattern);
            }
        }
        else {
            commandLine.addArgument("*");
        }
    }

    /**
     * @return the date as Harvest reads it (MM/dd/yyyy HH:mm:ss, in the configured time zone)
     */
    protected String toHarvestDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    /**
     * Runs the command in the work directory; Harvest writes its report to a log file (-o), which is
     * shown and returned.
     */
    protected String runWithLog(CommandLine commandLine) throws CommandException {
        File logFile;
        try {
            logFile = File.createTempFile("harvest", ".log");
        }
        catch (IOException e) {
            throw new CommandException("Unable to create the Harvest log file: " + e.getMessage(), e);
        }
        commandLine.addArgument("-o", logFile.getAbsolutePath());
        try {
            String output = run(commandLine);
            String log = logFile.exists() ? FileUtils.readFileToString(logFile, "UTF-8") : "";
            println(output + log);
            return log;
        }
        catch (IOException e) {
            throw new CommandException("Unable to read the Harvest log file: " + e.getMessage(), e);
        }
        finally {
            logFile.delete();
        }
    }

    /**
     * Reads the versions of the view path created within the date range (hsv, select version):
     * each report line holding a path, a version, a creator and a date in the revision date format
     * becomes a change; the changes of one package and creator are one change set.
     */
    protected ChangeLog readVersions(SimpleDateFormat revisionDateFormat) throws CommandException {
        CommandLine commandLine = newHarvestCommandLine("hsv");
        addOption(commandLine, "-st", state);
        addOption(commandLine, "-vp", viewPath);
        addOption(commandLine, "-p", packageName);
        commandLine.addArgument("-s");
        addFilePatterns(commandLine);
        String report = runWithLog(commandLine);

        SimpleDateFormat format = revisionDateFormat != null ? revisionDateFormat : new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        Map<String, ChangeSet> sets = new LinkedHashMap<String, ChangeSet>();
        for (String line : report.split("\r?\n")) {
            String[] fields = line.trim().split("\t|\\s{2,}");
            if (fields.length < 4) {
                continue;
            }
            Date date = null;
            int dateField = -1;
            for (int i = 3; i < fields.length && date == null; i++) {
                try {
                    date = format.parse(fields[i].trim());
                    dateField = i;
                }
                catch (ParseException e) {
                    // not the date column
                }
            }
            if (date == null) {
                continue;
            }
            String pkg = dateField + 1 < fields.length ? fields[dateField + 1].trim() : packageName;
            String user = fields[2].trim();
            String key = pkg + "/" + user;
            ChangeSet changeSet = sets.get(key);
            if (changeSet == null) {
                changeSet = new ChangeSet();
                changeSet.setId(pkg);
                changeSet.setUser(user);
                changeSet.setDate(date);
                changeSet.setModule(project);
                changeSet.setComment(pkg);
                sets.put(key, changeSet);
            }
            else if (date.after(changeSet.getDate())) {
                changeSet.setDate(date);
            }
            changeSet.addChange(new Change(fields[0].trim(), "modified", fields[1].trim()));
        }
        return applyDateRange(sets.values());
    }

    public void setCommandLocation(VString commandLocation) {
        this.commandLocation = commandLocation;
    }

    public void setBroker(String broker) {
        this.broker = broker;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        addSecureValue(password);
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setViewPath(String viewPath) {
        this.viewPath = viewPath;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setFilePatternArray(String[] filePatternArray) {
        this.filePatternArray = filePatternArray;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
