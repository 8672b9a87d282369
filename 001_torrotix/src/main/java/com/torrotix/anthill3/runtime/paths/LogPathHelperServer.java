package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Server-side log path helper. Paths are built under the unresolved ${anthill3/logs.dir} variable
 * and resolved through VarService only when the file system is touched.
 */
public class LogPathHelperServer
    extends LogPathHelper {

    /**
     * Returned unresolved. Callers that need a real directory pass it through VarService.resolve,
     * and FileInfo objects keep this form as their unresolved path.
     */
    @Override
    public String getBaseLogPath() {
        return "${anthill3/logs.dir}";
    }

    /**
     * Get an array of all of the log file names written for the specified command
     * @return String[] Array of log file names written for the specified command
     */
    @Override
    public String[] getLogNameArray(final CommandTrace cmdTrace) {
        File[] files = getLogFileArray(cmdTrace);
        // getLogFileArray returns null when the job directory is missing or cannot be listed; that
        // case becomes an empty array.
        if (files == null) {
            return new String[0];
        }
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = files[i].getName();
        }
        return result;
    }

    /**
     * Lists the job's log directory. For work still in progress it also adds the log files that
     * work is expected to write, so they appear before they exist or while they are still empty.
     */
    @Override
    public LogPathHelperSummary getLogItems(JobTrace jobTrace) {
        LogNamingHelper helper = LogNamingHelper.getInstance();

        // Keeps only existing, non-empty files and drops ".lines" files.
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                boolean result = false;
                File file = new File(dir, name);
                if (file.exists() && file.length() != 0) {
                    if (name.endsWith(".lines") == false) {
                        result = true;
                    }
                } else {
                    result = false;
                }
                return result;
            }
        };

        String rawBaseLogPath = getBaseLogPath();
        String baseLogPath = VarService.getInstance().resolve(rawBaseLogPath);
        String relJobDir = helper.getJobTraceDir(jobTrace);
        File absoluteJobDir = new File(baseLogPath, relJobDir);
        // TreeSet sorts by path and removes duplicates when an expected file also turned up in the
        // listing.
        Set<File> files = new TreeSet<File>();
        // listFiles returns null for a missing or unreadable directory; the default turns that
        // into an empty listing.
        Collections.addAll(files, ObjectUtils.defaultIfNull(absoluteJobDir.listFiles(filter), new File[0]));
        // A null status counts as not done. A finished job contributes only what is on disk.
        if (isNotDone(jobTrace.getStatus())) {
            files.add(new File(baseLogPath, helper.createRelativeLogFile(jobTrace).getPath()));
            for (StepTrace stepTrace : jobTrace.getStepTraceArray()) {
                if (isNotDone(stepTrace.getStatus())) {
                    files.add(new File(baseLogPath, helper.createRelativeLogFile(stepTrace).getPath()));
                    for (CommandTrace cmdTrace : stepTrace.getCommandTraceArray()) {
                        if (isNotDone(cmdTrace.getStatus())) {
                            files.add(new File(baseLogPath, helper.createRelativeLogFile(cmdTrace, "log").getPath()));
                            files.add(new File(baseLogPath, helper.createRelativeLogFile(cmdTrace, "output").getPath()));
                        }
                    }
                }
            }
        }
        List<LogPathHelperSummaryItem> fileItems = new ArrayList<LogPathHelperSummaryItem>(files.size());
        for (File file : files) {
            // The stored path is relative to the logs directory: the job directory name plus the
            // file's path inside it.
            String relativePath = FileUtils.getRelativeFileName(absoluteJobDir, file);
            String unresolvePath = relJobDir + File.separator + relativePath;
            FileInfo info = new FileInfo(file, unresolvePath, false);
            LogPathHelperSummaryItem item = new LogPathHelperSummaryItem(info);
            fileItems.add(item);
        }
        return new LogPathHelperSummary(fileItems.toArray(new LogPathHelperSummaryItem[0]));
    }

    /**
     * Get an array of all of the log files written for the specified command
     * @return File[] Array of log files written for the specified command
     */
    private File[] getLogFileArray(final CommandTrace cmdTrace) {
        // For a RUNNING command, returns its log and output files whether or not they exist yet.
        // Otherwise it lists matching files in the job directory, and may return null when that
        // directory cannot be listed.
        File[] result = null;

        final String prefix = LogNamingHelper.getInstance().getPrefix(cmdTrace);
        JobTrace jobTrace = cmdTrace.getStepTrace().getJobTrace();

        final String relLogDir = LogNamingHelper.getInstance().getJobTraceDir(jobTrace);

        File dir = new File(VarService.getInstance().resolve(getBaseLogPath()), relLogDir);

        if (JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())) {
            result = new File[] {
                new File(VarService.getInstance().resolve(getBaseLogPath()), LogNamingHelper.getInstance().createRelativeLogFile(cmdTrace, "log").getPath()),
                new File(VarService.getInstance().resolve(getBaseLogPath()), LogNamingHelper.getInstance().createRelativeLogFile(cmdTrace, "output").getPath())
            };
        }
        else {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean result = false;
                    File file = new File(dir, name);
                    if (file.exists() && file.length() != 0) {
                        String[] namePartArray = LogNamingHelper.getInstance().split(name);
                        // Command files split into five name parts and start with the command
                        // prefix. Empty, missing and ".lines" files are excluded.
                        if (namePartArray.length == 5 && name.startsWith(prefix) &&
                                name.endsWith(".lines") == false) {
                            result = true;
                        }
                    } else {
                        result = false;
                    }
                    return result;
                }
            };
            result = dir.listFiles(filter);
        }

        return result;
    }

    /**
     * Get an array of all of the log file names written for the specified step
     * @return Array of log file names for the specified step
     */
    @Override
    public String[] getLogNameArray(final StepTrace stepTrace) {
        File[] files = getLogFileArray(stepTrace);
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = files[i].getName();
        }
        return result;
    }

    /**
     * Get an array of all of the log files written for the specified step
     * @param stepTrace The step to retrieve log files for
     * @return Array of log files for the specified step
     */
    private File[] getLogFileArray(final StepTrace stepTrace) {

        // Same rules as the command variant, but with four name parts, and it never returns null.
        final String prefix = LogNamingHelper.getInstance().getPrefix(stepTrace);
        JobTrace jobTrace = stepTrace.getJobTrace();
        final String relLogDir = LogNamingHelper.getInstance().getJobTraceDir(jobTrace);

        File dir = new File(VarService.getInstance().resolve(getBaseLogPath()), relLogDir);

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean result = false;
                File file = new File(dir, name);
                if (file.exists() && file.length() != 0) {
                    // Four parts here, against five in the command filter, keep this list to
                    // step-level files.
                    final String[] namePartArray = LogNamingHelper.getInstance().split(name);
                    // Determine if the log file matches the specified step trace.
                    if (namePartArray.length == 4 && name.startsWith(prefix) &&
                            name.endsWith(".lines") == false) {
                        result = true;
                    }
                } else {
                    result = false;
                }
                return result;
            }
        };
        File[] files = dir.listFiles(filter);
        // A missing or unlistable directory yields an empty array rather than null.
        return files == null ? new File[0] : files;
    }

    /**
     * Get the path to the base log directory for the specified
     * job trace.  This is an expandable path for the variable
     * ${anthill3/logs.dir}.
     * @return String base log path for the specified job trace
     */
    @Override
    public String getJobTraceBaseLogPath(final JobTrace jobTrace) {
        // Unresolved path made of the logs variable plus the job's directory; resolve it before
        // using it as a file path.
        return getBaseLogPath() + File.separator +
            LogNamingHelper.getInstance().getJobTraceDir(jobTrace);
    }

    /**
     * Get the path to the base log directory for the specified
     * workflow case.  This is an expandable path for the variable
     * ${anthill3/logs.dir}.
     * @return String base log path for the specified workflow
     */
    @Override
    public String getWorkflowCaseLogDirPath(WorkflowCase workflowCase) {
        return getBaseLogPath() + File.separator +
            LogNamingHelper.getInstance().getWorkflowDir(workflowCase);
    }

    /**
     * Get the FileInfo descriptor for the base log directory.
     * @return FileInfo for the base log directory
     */
    @Override
    public FileInfo getBaseLogFileInfo() {

        // Get a non-deep FileInfo
        return pathToFileInfo(getBaseLogPath(), false);
    }

    /**
     * Get the array of FileInfo descriptors for all log files written for the
     * specified command.
     * @param cmdTrace The command to find all of the log files written for.
     * @return Array of FileInfo objects for all log files written for the
     * specified command.
     */
    @Override
    public FileInfo[] getLogFileInfoArray(CommandTrace cmdTrace) {
        // Kept unresolved so each FileInfo records a path starting with the logs variable. Only
        // baseDir is resolved, to compute the relative part.
        String baseLogPath = getBaseLogPath();
        File baseDir = new File(VarService.getInstance().resolve(baseLogPath));

        File[] files = getLogFileArray(cmdTrace);
        if (files == null) {
            return new FileInfo[0];
        }

        FileInfo[] result = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            String relativePath = FileUtils.getRelativeFileName(baseDir, files[i]);
            String unresolvePath = baseLogPath + File.separator + relativePath;
            result[i] = new FileInfo(files[i], unresolvePath, false);
        }

        return result;
    }

    /**
     * Get the array of FileInfo descriptors for all log files written for the
     * specified Step.
     * @param stepTrace The step to find all of the log files written for.
     * @return Array of FileInfo objects for all log files written for the
     * specified step.
     */
    @Override
    public FileInfo[] getLogFileInfoArray(StepTrace stepTrace) {
        String baseLogPath = getBaseLogPath();
        File baseDir = new File(VarService.getInstance().resolve(baseLogPath));

        File[] files = getLogFileArray(stepTrace);
        if (files == null) {
            return new FileInfo[0];
        }

        FileInfo[] result = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            String relativePath = FileUtils.getRelativeFileName(baseDir, files[i]);
            String unresolvePath = baseLogPath + File.separator + relativePath;
            result[i] = new FileInfo(files[i], unresolvePath, false);
        }

        return result;
    }

    /**
     * Get the FileInfo object for the directory where a job trace's log files
     * will be written.
     * @param jobTrace The job trace to find the log file base directory for.
     * @return FileInfo for the job trace log file base directory
     */
    @Override
    public FileInfo getJobTraceBaseLogFileInfo(JobTrace jobTrace) {
        return pathToFileInfo(getJobTraceBaseLogPath(jobTrace), true);
    }

    @Override
    public FileInfo getWorkflowCaseLogDirFileInfo(WorkflowCase workflowCase) {
        return pathToFileInfo(getWorkflowCaseLogDirPath(workflowCase), true);
    }

    /**
     * Get the FileInfo descriptor object for the log file with the specified relative path.
     * @param relativePath The log file path relative to the base log directory
     * @return FileInfo for the log file
     */
    @Override
    public FileInfo getLogFileInfo(String relativePath) {
        String fullPath = StringUtil.join(new String[] { getBaseLogPath(), relativePath }, File.separator);
        VarService varService = VarService.getInstance();
        // Both paths are resolved and normalized before comparing, so ".." segments in
        // relativePath collapse first. Path.startsWith compares whole name elements, so a sibling
        // directory whose name merely begins with the same text does not pass.
        Path baseDir = Paths.get(varService.resolve(getBaseLogPath())).toAbsolutePath().normalize();
        Path target = Paths.get(varService.resolve(fullPath)).toAbsolutePath().normalize();
        if (!target.startsWith(baseDir)) {
            throw new IllegalArgumentException("Path is not inside the log directory: " + relativePath);
        }
        return pathToFileInfo(fullPath, true);
    }

    private boolean isNotDone(JobStatusEnum status) {
        // A trace with no status yet counts as not done, so its expected files are still listed.
        return status == null || status.isDone() == false;
    }

    private FileInfo pathToFileInfo(String unresolvedPath, boolean deep) {
        // The FileInfo holds both the resolved File and the unresolved path.
        String resolvedPath = VarService.getInstance().resolve(unresolvedPath);
        File file = new File(resolvedPath);
        FileInfo info = new FileInfo(file, unresolvedPath, deep);
        return info;
    }
}
