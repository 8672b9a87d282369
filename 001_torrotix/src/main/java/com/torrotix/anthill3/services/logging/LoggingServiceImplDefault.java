package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.command.result.criteria.IntList;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class LoggingServiceImplDefault extends LoggingService {
    private static Logger log = Logger.getLogger(LoggingServiceImplDefault.class.getName());

    /**
     * Helper class for handling the log file naming convention.
     */
    protected final static LogNamingHelper nameHelper =
        LogNamingHelper.getInstance();

    /**
     * The root directory of the logging space.
     */
    private File logDir = null;

    /**
     * Constructs and initializes the service.
     */
    public LoggingServiceImplDefault() {
        VarService varService = VarService.getInstance();
        String logDirPath = varService.getVarValue("anthill3/logs.dir");

        logDir = new File(logDirPath);
    }

    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLines(java.io.File)
     */
    public int[] getLines(File logFile) throws IOException {
        //
        // Validate argument
        //
        if (logFile == null) {
            throw new IllegalArgumentException(
                "The parameter relLogFile must be non-null.");
        }

        //
        // Local Variables
        //
        int[] result = new int[0];

        //
        // Get the relative lines file name from the log file name
        //
        String logName = logFile.getPath();
        if (logName.endsWith(".zip")) {
            logName = StringUtil.stringReplace(
                StringUtil.stringReplace(
                    logName, "application$zip", "application$octet-stream"),
                    ".zip", "");
        }
        logName = logName + ".lines";

        File linesFile;
        if (logFile.isAbsolute()) {
            linesFile = new File(logName);
        }
        else {
            linesFile = new File(logDir, logName);
        }

        boolean isFile = linesFile.isFile();

        //
        // An empty lines file holds no lines.
        //
        if (isFile) {
            long length = linesFile.length();
            if (length > 0) {
                //
                // Read the lines
                //
                result = IntList.read(linesFile).getArray();
            }
        }

        return result;
    }

    /**
     * Returns the value of logDir.
     * @return the logDir.
     */
    public File getLogDir() {
        return logDir;
    }

    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#doesLogExist(java.io.File)
     */
    public boolean doesLogExist(File relLogFile) {
        // Make sure we didn't get an absolute path.
        if (relLogFile.isAbsolute()) {
            throw new IllegalArgumentException("relLogFile must be relative");
        }

        boolean result = false;
        File logFile = new File(logDir, relLogFile.getPath());

        if (logFile.exists() && logFile.length() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLogNameArray(com.torrotix.anthill3.domain.jobtrace.CommandTrace)
     */
    public String[] getLogNameArray(final CommandTrace cmdTrace) {
        //
        // Local Variables
        //
        String[] result = null;
        final String prefix = nameHelper.getPrefix(cmdTrace);

        // If the trace is still running, return the expected names
        // without listing the directory.
        if (JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())) {
            result =
                new String[] {
                    LogNamingHelper.getInstance().createRelativeLogFile(cmdTrace, "log").getName(),
                    LogNamingHelper.getInstance().createRelativeLogFile(cmdTrace, "output").getName()
                };
        }
        else {
            JobTrace jobTrace = cmdTrace.getStepTrace().getJobTrace();

            //
            // Create the full directory path
            //
            String relLogDir = nameHelper.getJobTraceDir(jobTrace);
            File dir = new File(logDir, relLogDir);

            //
            // Create a filter to find the results
            //
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean result = false;

                    // Make sure the file exists and is larger than zero bytes
                    File file = new File(dir, name);
                    if (file.exists() && file.length() != 0) {
                        String[] namePartArray = nameHelper.split(name);

                        // Command trace logs have 5 name parts.
                        if (namePartArray.length == 5) {
                            //
                            // Verify ...
                            // - the prefix matches
                            // - the file is not a lines file
                            //
                            if (name.startsWith(prefix) && !name.endsWith(".lines")) {
                                result = true;
                            }
                        }
                    }
                    else {
                        result = false;
                    }

                    return result;
                }
            };

            //
            // Get the filenames
            //
            String[] filenameArray = dir.list(filter);
            result = filenameArray;
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.services.logging.LoggingService#getLogNameArray(com.torrotix.anthill3.domain.jobtrace.StepTrace)
     */
    public String[] getLogNameArray(final StepTrace stepTrace) {
        //
        // Local Variables
        //
        String[] result = null;
        final String prefix = nameHelper.getPrefix(stepTrace);

        //
        // Create the jobtrace directory
        //
        JobTrace jobTrace = stepTrace.getJobTrace();
        String relLogDir = nameHelper.getJobTraceDir(jobTrace);
        File dir = new File(logDir, relLogDir);

        //
        // Create a filter to find the results
        //
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                boolean result = false;

                // Make sure the file exists and is larger than zero bytes
                File file = new File(dir, name);
                if (file.exists() && file.length() != 0) {
                    String[] namePartArray = nameHelper.split(name);

                    // Step trace logs have 4 name parts.
                    if (namePartArray.length == 4) {
                        //
                        // The prefix will match.
                        // The log file is not a lines file
                        //
                        if (name.startsWith(prefix) && !name.endsWith(".lines")) {
                            result = true;
                        }
                    }
                }
                else {
                    result = false;
                }

                return result;
            }
        };

        //
        // Get the filenames
        //
        String[] filenameArray = dir.list(filter);
        result = filenameArray;

        return result;
    }
}
