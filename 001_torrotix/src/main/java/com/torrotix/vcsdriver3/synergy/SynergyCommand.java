/*
 * Base for the ccm commands: it supplies the executable, the session environment, subcommand
 * lines, optional-option handling and the project spec check. readTasks queries completed tasks in
 * the date range and parses them from a delimited format. It can also ask ccm for each task's
 * objects, and it filters the result through applyDateRange. Subclasses read sessionToken,
 * projectSpec and recursive, which the setters fill before execute.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the Synergy (CM Synergy) commands. They run ccm in the session the start-session command
 * opened: its session token (CCM_ADDR) goes to every later command.
 */
public abstract class SynergyCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected String sessionToken;
    protected VString projectSpec;
    protected boolean recursive;

    protected SynergyCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "ccm";
    }

    @Override
    protected Map<String, String> getToolEnvironment() {
        Map<String, String> result = Collections.emptyMap();
        // A null or empty token yields an empty map, so no CCM_ADDR is added; both returned maps
        // are immutable.
        if (sessionToken != null && sessionToken.length() > 0) {
            result = Collections.singletonMap("CCM_ADDR", sessionToken);
        }
        return result;
    }

    protected CommandLine newCcmCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        return result;
    }

    /**
     * Adds the option with the resolved value, when the value is not empty.
     */
    protected static void addOption(CommandLine commandLine, String option, VString value) {
        if (value != null && !value.isEmpty()) {
            commandLine.addArgument(option, value.getResolvedStr());
        }
    }

    /**
     * @return the resolved project spec (name~version)
     */
    protected String getSpec() throws CommandException {
        // A null or empty spec fails before any ccm call, so no command builds a line without its
        // -p value.
        if (projectSpec == null || projectSpec.isEmpty()) {
            throw new CommandException("No project spec given");
        }
        return projectSpec.getResolvedStr();
    }

    /**
     * Reads the tasks completed within the date range (ccm query -t task), each a change set with
     * its objects as the changes.
     *
     * @param withObjects whether to read each task's objects too
     */
    protected ChangeLog readTasks(String dateFormat, boolean withObjects) throws CommandException {
        // No time zone is set on queryFormat, so the bounds are written in the JVM default zone.
        // The start bound is exclusive and the end inclusive: status='completed' and
        // completion_date>time('start') and completion_date<=time('end').
        SimpleDateFormat queryFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringBuilder query = new StringBuilder("status='completed'");
        if (getStartDate() != null) {
            query.append(" and completion_date>time('").append(queryFormat.format(getStartDate())).append("')");
        }
        if (getEndDate() != null) {
            query.append(" and completion_date<=time('").append(queryFormat.format(getEndDate())).append("')");
        }
        CommandLine commandLine = newCcmCommandLine("query");
        commandLine.addArgument("-t", "task");
        commandLine.addArgument(query.toString());
        commandLine.addArgument("-u");
        // One separator character sits between the four fields and another after each task, so
        // synopses containing spaces or newlines stay in one record.
        commandLine.addArgument("-f", "%task_number\u001f%resolver\u001f%completion_date\u001f%task_synopsis\u001e");
        String output = run(commandLine);

        ChangeLog result = new ChangeLog();
        for (String record : output.split("\u001e")) {
            // Splitting with -1 keeps trailing empty fields, so an empty synopsis still yields
            // four fields; the empty piece after the last terminator has one field and is skipped.
            String[] fields = record.trim().split("\u001f", -1);
            if (fields.length < 4) {
                continue;
            }
            ChangeSet changeSet = new ChangeSet();
            changeSet.setId(fields[0].trim());
            changeSet.setUser(fields[1].trim());
            try {
                // The caller's pattern is used, defaulting to EEE MMM dd HH:mm:ss yyyy in
                // Locale.US; a single unparsable date aborts the whole read.
                changeSet.setDate(new SimpleDateFormat(dateFormat != null && dateFormat.length() > 0
                    ? dateFormat : "EEE MMM dd HH:mm:ss yyyy", Locale.US).parse(fields[2].trim()));
            }
            catch (ParseException e) {
                throw new CommandException("Unable to read the task date '" + fields[2] + "'", e);
            }
            changeSet.setComment(fields[3].trim());
            // Unlike getSpec, a missing spec is not an error here; the change sets then carry no
            // module.
            if (projectSpec != null && !projectSpec.isEmpty()) {
                changeSet.setModule(projectSpec.getResolvedStr());
            }
            // Each task costs one extra ccm task call, made in task order.
            if (withObjects) {
                CommandLine objects = newCcmCommandLine("task");
                objects.addArgument("-show", "objects");
                objects.addArgument("-u");
                objects.addArgument("-f", "%objectname");
                objects.addArgument(changeSet.getId());
                for (String line : run(objects).split("\r?\n")) {
                    String object = line.trim();
                    if (object.length() > 0) {
                        // A name is split at its first tilde, so foo.c~3 gives path foo.c and
                        // revision 3; a name without a tilde, or starting with one, is kept whole
                        // with a null revision. Every change is typed modified.
                        int tilde = object.indexOf('~');
                        changeSet.addChange(new Change(tilde > 0 ? object.substring(0, tilde) : object, "modified",
                            tilde > 0 ? object.substring(tilde + 1) : null));
                    }
                }
            }
            result.addChangeSet(changeSet);
        }
        return applyDateRange(result);
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setProjectSpec(VString projectSpec) {
        this.projectSpec = projectSpec;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
