package com.torrotix.vcsdriver3.clearcase;

import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;
import com.torrotix.vcsdriver3.VcsCommand;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Base of the ClearCase commands (base and UCM, dynamic and snapshot views): the view (its path,
 * tag and storage), the load rules and the other settings the cleartool command lines share, and
 * the reading of the element history into change sets.
 */
public abstract class ClearCaseCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    protected VString viewPath;
    protected VString viewName;
    protected VString viewStorage;
    protected String[] loadRules;
    protected String vobTagRoot;
    protected String label;
    protected String message;
    protected String streamName;
    protected String projectVobName;
    protected String clearQuestRegEx;
    protected boolean usingTag;
    protected VString networkStorageHostName;
    protected VString networkStorageHostPath;
    protected VString networkStorageGlobalPath;

    protected ClearCaseCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "cleartool";
    }

    /** Base ClearCase change log rules, each {vob, path, branch, label}. */
    private String[][] changeLogRules;

    public void setViewPath(String viewPath) {
        setViewPath(viewPath == null ? null : new VString(viewPath));
    }

    public void setViewName(String viewName) {
        setViewName(viewName == null ? null : new VString(viewName));
    }

    public void setViewStorage(String viewStorage) {
        setViewStorage(viewStorage == null ? null : new VString(viewStorage));
    }

    public void setLoadRuleArray(String[] loadRuleArray) {
        setLoadRules(loadRuleArray);
    }

    /**
     * Sets base ClearCase change log rules: each rule is {vob, path, branch, label}; the history of a
     * rule with a branch is read on that branch only.
     */
    public void setLoadRules(String[][] changeLogRules) {
        this.changeLogRules = changeLogRules;
    }

    public void setLoadRuleArray(String[][] changeLogRules) {
        setLoadRules(changeLogRules);
    }

    /**
     * @return {path, branch or null} for each load rule (below the VOB tag root when one is set), or
     * the view itself when there are none
     */
    protected List<String[]> getRuleTargets() {
        List<String[]> result = new ArrayList<String[]>();
        if (changeLogRules != null) {
            for (String[] rule : changeLogRules) {
                if (rule == null || rule.length == 0) {
                    continue;
                }
                StringBuilder path = new StringBuilder();
                for (int i = 0; i < Math.min(2, rule.length); i++) {
                    if (rule[i] != null && rule[i].trim().length() > 0) {
                        if (path.length() > 0) {
                            path.append('/');
                        }
                        path.append(rule[i].trim());
                    }
                }
                String branch = rule.length > 2 && rule[2] != null && rule[2].trim().length() > 0 ? rule[2].trim() : null;
                result.add(new String[] {withRoot(path.length() == 0 ? "." : path.toString()), branch});
            }
        }
        if (loadRules != null) {
            for (String rule : loadRules) {
                if (rule != null && rule.trim().length() > 0) {
                    result.add(new String[] {withRoot(rule.trim()), null});
                }
            }
        }
        if (result.isEmpty()) {
            result.add(new String[] {".", null});
        }
        return result;
    }

    private String withRoot(String path) {
        String result = path;
        if (vobTagRoot != null && vobTagRoot.length() > 0 && !new File(path).isAbsolute() && !".".equals(path)) {
            result = new File(vobTagRoot, path).getPath();
        }
        return result;
    }

    public void setChangelogXmlFile(Path changelogXmlFile) {
        setChangelogXmlFilePath(changelogXmlFile);
    }

    protected CommandLine newCleartoolCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        return result;
    }

    /**
     * @return the directory of the view: the view path when set, else the work directory
     */
    protected File getViewDir() {
        File result = getWorkDirFile();
        if (viewPath != null && !viewPath.isEmpty()) {
            result = new File(viewPath.getResolvedStr());
        }
        return result;
    }

    /**
     * @return the resolved text, or null for a null or empty one
     */
    protected static String text(VString value) {
        return value == null || value.isEmpty() ? null : value.getResolvedStr();
    }

    /**
     * @return the paths of the load rules
     */
    protected String[] getLoadPaths() {
        List<String[]> targets = getRuleTargets();
        String[] result = new String[targets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = targets.get(i)[0];
        }
        return result;
    }

    /**
     * @return the date as cleartool reads it (dd-MMM-yyyy.HH:mm:ss, local time)
     */
    protected static String toClearCaseDate(Date date) {
        return new SimpleDateFormat("dd-MMM-yyyy.HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Reads the check-ins below the load paths within the date range (cleartool lshistory). The
     * check-ins of one user with one comment made within five minutes are one change set.
     */
    protected ChangeLog readHistory() throws CommandException {
        StringBuilder output = new StringBuilder();
        for (String[] target : getRuleTargets()) {
            CommandLine commandLine = newCleartoolCommandLine("lshistory");
            commandLine.addArgument("-recurse");
            if (getStartDate() != null) {
                commandLine.addArgument("-since", toClearCaseDate(getStartDate()));
            }
            if (target[1] != null) {
                commandLine.addArgument("-branch", target[1]);
            }
            commandLine.addArgument("-fmt", "%u\037%Nd\037%En\037%Vn\037%o\037%Nc\036");
            commandLine.addArgument(target[0]);
            output.append(run(commandLine, getViewDir(), null, true));
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss");
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>();
        for (String record : output.toString().split("\u001e")) {
            String[] fields = record.split("\u001f", -1);
            if (fields.length < 6 || !fields[4].startsWith("checkin")) {
                continue;
            }
            String user = fields[0].trim();
            String comment = fields[5].trim();
            Date date;
            try {
                date = format.parse(fields[1].trim());
            }
            catch (ParseException e) {
                throw new CommandException("Unable to read the history date '" + fields[1] + "'", e);
            }
            String version = fields[3];
            int slash = Math.max(version.lastIndexOf('/'), version.lastIndexOf('\\'));
            String branch = slash > 0 ? version.substring(0, slash) : null;

            ChangeSet changeSet = findSameCheckin(changeSets, user, comment, date);
            if (changeSet == null) {
                changeSet = new ChangeSet();
                changeSet.setUser(user);
                changeSet.setDate(date);
                changeSet.setComment(comment);
                changeSet.setBranch(branch);
                changeSet.setModule(streamName);
                addClearQuestIds(changeSet);
                changeSets.add(changeSet);
            }
            changeSet.addChange(new Change(fields[2].trim(), "checkin", version));
        }
        Collections.sort(changeSets);
        return applyDateRange(changeSets);
    }

    /**
     * Records the ClearQuest ids the comment names (the matches of the ClearQuest expression) as the
     * "clearquest" property of the change set.
     */
    protected void addClearQuestIds(ChangeSet changeSet) {
        if (clearQuestRegEx != null && clearQuestRegEx.length() > 0 && changeSet.getComment() != null) {
            Matcher m = Pattern.compile(clearQuestRegEx).matcher(changeSet.getComment());
            StringBuilder ids = new StringBuilder();
            while (m.find()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group());
            }
            if (ids.length() > 0) {
                changeSet.setProperty("clearquest", ids.toString());
            }
        }
    }

    /**
     * Deletes the view-private files below the load paths.
     */
    protected void removeViewPrivateFiles() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("ls");
        commandLine.addArgument("-recurse");
        commandLine.addArgument("-view_only");
        commandLine.addArgument("-short");
        for (String path : getLoadPaths()) {
            commandLine.addArgument(path);
        }
        File viewDir = getViewDir();
        String output = run(commandLine, viewDir, null, true);
        for (String line : output.split("\r?\n")) {
            String path = line.trim();
            if (path.length() > 0 && !path.contains("@@")) {
                File file = new File(path).isAbsolute() ? new File(path) : new File(viewDir, path);
                println("Deleting view-private " + file);
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Creates the label type (global when asked) in each VOB and labels the versions the view
     * selects below the load paths, moving the label where it exists.
     */
    protected void applyLabel(boolean labelGlobal, String[] labelVobNames) throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        String[] vobs = labelVobNames == null || labelVobNames.length == 0 ? new String[] {null} : labelVobNames;
        for (String vob : vobs) {
            CommandLine mklbtype = newCleartoolCommandLine("mklbtype");
            if (message != null && message.length() > 0) {
                mklbtype.addArgument("-c", message);
            }
            else {
                mklbtype.addArgument("-nc");
            }
            if (labelGlobal) {
                mklbtype.addArgument("-global");
            }
            mklbtype.addArgument(vob == null ? label : label + "@" + vob);
            String output = run(mklbtype, getViewDir(), null, false);
            if (getExitCode() != 0 && !output.contains("already exists")) {
                println("Label type " + label + " not created; it may exist already");
            }
        }
        CommandLine mklabel = newCleartoolCommandLine("mklabel");
        mklabel.addArgument("-recurse");
        mklabel.addArgument("-replace");
        mklabel.addArgument("-nc");
        mklabel.addArgument(label);
        for (String path : getLoadPaths()) {
            mklabel.addArgument(path);
        }
        println(run(mklabel, getViewDir(), null, true));
    }

    /**
     * Makes a snapshot view in the work directory: in the view storage when given, else in a server
     * storage location; on network storage when a host is given.
     */
    protected void createSnapshotView(String stream) throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("mkview");
        commandLine.addArgument("-snapshot");
        commandLine.addArgument("-tag", text(viewName));
        if (stream != null && stream.length() > 0) {
            commandLine.addArgument("-stream", projectVobName == null ? stream : stream + "@" + projectVobName);
        }
        String storage = text(viewStorage);
        if (storage != null && !usingTag) {
            commandLine.addArgument("-vws", storage);
        }
        else if (storage != null) {
            commandLine.addArgument("-stgloc", storage);
        }
        else {
            commandLine.addArgument("-stgloc", "-auto");
        }
        if (text(networkStorageHostName) != null) {
            commandLine.addArgument("-host", text(networkStorageHostName));
            commandLine.addArgument("-hpath", text(networkStorageHostPath));
            commandLine.addArgument("-gpath", text(networkStorageGlobalPath));
        }
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        commandLine.addArgument(dir.getAbsolutePath());
        File parent = dir.getAbsoluteFile().getParentFile();
        println(run(commandLine, parent, null, true));
    }

    /**
     * @return true if a view of the view tag exists
     */
    protected boolean viewExists() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("lsview");
        commandLine.addArgument("-short");
        commandLine.addArgument(text(viewName));
        File dir = getWorkDirFile();
        run(commandLine, dir != null && dir.isDirectory() ? dir : null, null, false);
        boolean result = getExitCode() == 0;
        println("View " + viewName + (result ? " exists" : " does not exist"));
        return result;
    }

    /**
     * Removes the view of the view tag (its storage and its registration).
     */
    protected void removeView() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("rmview");
        commandLine.addArgument("-force");
        commandLine.addArgument("-tag", text(viewName));
        println(run(commandLine, null, null, true));
    }

    /**
     * Updates the snapshot view's load paths to the versions the view selects, overwriting hijacked
     * files.
     */
    protected void updateView() throws CommandException {
        CommandLine commandLine = newCleartoolCommandLine("update");
        commandLine.addArgument("-force");
        commandLine.addArgument("-overwrite");
        for (String path : getLoadPaths()) {
            commandLine.addArgument(path);
        }
        println(run(commandLine, getViewDir(), null, true));
    }

    public void setViewPath(VString viewPath) {
        this.viewPath = viewPath;
    }

    public void setViewName(VString viewName) {
        this.viewName = viewName;
    }

    public void setViewStorage(VString viewStorage) {
        this.viewStorage = viewStorage;
    }

    public void setLoadRules(String[] loadRules) {
        this.loadRules = loadRules;
    }

    public void setVobTagRoot(String vobTagRoot) {
        this.vobTagRoot = vobTagRoot;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setProjectVobName(String projectVobName) {
        this.projectVobName = projectVobName;
    }

    public void setClearQuestRegEx(String clearQuestRegEx) {
        this.clearQuestRegEx = clearQuestRegEx;
    }

    public void setUsingTag(boolean usingTag) {
        this.usingTag = usingTag;
    }

    public void setNetworkStorageHostName(VString networkStorageHostName) {
        this.networkStorageHostName = networkStorageHostName;
    }

    public void setNetworkStorageHostPath(VString networkStorageHostPath) {
        this.networkStorageHostPath = networkStorageHostPath;
    }

    public void setNetworkStorageGlobalPath(VString networkStorageGlobalPath) {
        this.networkStorageGlobalPath = networkStorageGlobalPath;
    }
}
