package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.paths.LogPathHelper;
import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.anthill3.services.logging.LoggingService;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * The LogHelper class provides an easier way to access the logs.
 * 
 * @see #getLog(WorkflowCase)
 * @see #getLog(WorkflowCase, long, long)
 * @see #getLog(JobTrace)
 * @see #getLog(JobTrace, long, long)
 * @see #getLog(StepTrace)
 * @see #getLog(StepTrace, long, long)
 * @see #getLog(CommandTrace)
 * @see #getLog(CommandTrace, long, long)
 * @see #getOutput(CommandTrace)
 * @see #getOutputReader(CommandTrace)
 * @see #getOutput(CommandTrace, long, long)
 * @see #getOutputLineCount(CommandTrace)
 * @see #getOutputFile(CommandTrace)
 * @see #getOutputErrorLines(CommandTrace)
 */
public final class LogHelper {
    
    /**
     * Get the log names of a StepTrace.
     * 
     * @param step
     * @return Array of log names.
     */
    @Deprecated
    public static String[] getLogNameArray(StepTrace step) {
        // Each entry in the returned array is replaced with the name LogNamingHelper maps it to,
        // so the caller receives mapped names rather than the raw ones.
        String[] result = LoggingService.getInstance().getLogNameArray(step);
        for(int i=0 ; i<result.length; i++) {
            result[i] = LogNamingHelper.getInstance().getName(result[i]);
        }
        return result;
    }
    
    /**
     * Get the log of a StepTrace; the log name is ignored.
     * 
     * @param step
     * @param logName
     * @return The log content.
     */
    @Deprecated
    public static String getLog(StepTrace step, String logName) throws IOException {
         // The log name is ignored; this returns the step's plain-text log.
         return getLog(step);
    }

    /**
     * Get the array of CommandTrace log names.
     *
     * @param command A command.
     * @return An array of the log names associated with a CommandTrace.
     */
    @Deprecated
    public static String[] getLogNameArray(CommandTrace command) {
        // Same in-place name mapping as the StepTrace variant.
        String[] result = LoggingService.getInstance().getLogNameArray(command);
        for(int i=0 ; i<result.length; i++) {
            result[i] = LogNamingHelper.getInstance().getName(result[i]);
        }
        return result;
    }

    /**
     * Get the log for the particular CommandTraceLog associated with a CommandTrace.
     * 
     * @param command A command.
     * @param logName Name of the CommandTraceLog.
     * @return String of the CommandTraceLog.
     * 
     * @throws IOException
     */
    @Deprecated
    public static String getLog(CommandTrace command, String logName) throws IOException {
        // Unlike getLog(CommandTrace), this path is built by LogNamingHelper from the given log
        // name.
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(command, logName);
        return getLogAsString(relLogFile);
    }

    /**
     * Get the WorkflowCaseLog of the current WorkflowCase.
     * 
     * @param wcase
     * @return String of the WorkflowCaseLog.
     * @throws IOException
     */
    public static String getLog(WorkflowCase wcase) throws IOException {
        if(wcase == null) {
            // Null is rejected with IllegalArgumentException before any path is built.
            throw new IllegalArgumentException("The parameter wcase must be non-null.");
        }
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(wcase);
        return getLogAsString(relLogFile);
    }
    
    /**
     * Get a range of lines from the log for the WorkflowCase.
     * 
     * @param wcase
     * @param startLine Starting line number
     * @param endLine Ending line number
     * @return String of the specific WorkflowCaseLog lines.
     * @throws IOException
     */
    public static String getLog(WorkflowCase wcase, long startLine, long endLine) throws IOException {
        if(wcase == null) {
            throw new IllegalArgumentException("The parameter wcase must be non-null.");
        }
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(wcase);
        // Line numbers are passed unchanged to ILogFile.getLines; getLogAsString reads a whole
        // file with the range 0 to the line count.
        return getLogLinesAsString(relLogFile, startLine, endLine);
    }
    
    /**
     * Get the number of lines in a WorkflowCase log.
     * 
     * @param wcase
     * @return The number of lines in the WorkflowCase log.
     * @throws IOException
     */
    public static long getLogLineCount(WorkflowCase wcase) throws IOException {
        if(wcase == null) {
            throw new IllegalArgumentException("The parameter wcase must be non-null.");
        }
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(wcase);
        // Gives -1, not 0, when no log file object can be obtained.
        return getLogLineCount(relLogFile);
    }
    
    /**
     * Get the log for a JobTrace.
     * 
     * @param job JobTrace for a job.
     * @return String of a JobTrace's log.
     * @throws IOException
     */
    public static String getLog(JobTrace job) throws IOException {
        if(job == null) {
            throw new IllegalArgumentException("The parameter job must be non-null.");
        }
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(job);
        return getLogAsString(relLogFile);
    }
    
    /**
     * Get a portion of a JobTrace's log.
     * 
     * @param jobTrace JobTrace of a job
     * @param startLine Starting line number
     * @param endLine Ending line number
     * @return String of a portion of a JobTrace's log.
     * @throws IOException
     */
    public static String getLog(JobTrace jobTrace, long startLine, long endLine) throws IOException {
        if(jobTrace == null) {
            throw new IllegalArgumentException("The parameter job must be non-null.");
        }
        // Line range handling matches the WorkflowCase variant.
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(jobTrace);
        return getLogLinesAsString(relLogFile, startLine, endLine);
    }
    
    /**
     * Get the number of lines in a JobTrace's log.
     * 
     * @param jobTrace The JobTrace of a job.
     * @return The number of lines in a job's JobTrace log.
     * @throws IOException
     */
    public static long getLogLineCount(JobTrace jobTrace) throws IOException {
        if(jobTrace == null) {
            throw new IllegalArgumentException("The parameter job must be non-null.");
        }
        File relLogFile = LogNamingHelper.getInstance().createRelativeLogFile(jobTrace);
        return getLogLineCount(relLogFile);
    }
    
    /**
     * Get the log related to a particular StepTrace.
     * 
     * @param stepTrace StepTrace of a job.
     * @return String of the StepTraceLog for a given StepTrace.
     * @throws IOException
     */
    public static String getLog(StepTrace stepTrace) throws IOException {
        if(stepTrace == null) {
            throw new IllegalArgumentException("The parameter step must be non-null.");
        }
        // Step log paths are built by naming convention in getRelativeLogFile, not by
        // LogNamingHelper.createRelativeLogFile.
        File relLogFile = getRelativeLogFile(stepTrace);
        return getLogAsString(relLogFile);
    }

    /**
     * Get a portion of a step's log.
     * 
     * @param stepTrace StepTrace of a job step.
     * @param startLine Starting line
     * @param endLine Ending line
     * @return String of a portion of the step trace's log.
     * @throws IOException
     */
    public static String getLog(StepTrace stepTrace, long startLine, long endLine) throws IOException {
        if(stepTrace == null) {
            throw new IllegalArgumentException("The parameter stepTrace must be non-null.");
        }
        File relLogFile = getRelativeLogFile(stepTrace);
        return getLogLinesAsString(relLogFile, startLine, endLine);
    }

    /**
     * Get the number of lines in a StepTrace's log file.
     * 
     * @param stepTrace StepTrace of a job.
     * @return The number of lines in a StepTrace's log.
     * @throws IOException
     */
    public static long getLogLineCount(StepTrace stepTrace) throws IOException {
        if(stepTrace == null) {
            throw new IllegalArgumentException("The parameter stepTrace must be non-null.");
        }
        File relLogFile = getRelativeLogFile(stepTrace);
        // Counts lines of the same file getLog(StepTrace) reads, so the count can bound a later
        // range request.
        return getLogLineCount(relLogFile);
    }

    /**
     * Get a CommandTrace's log.
     * 
     * @param commandTrace A CommandTrace
     * @return String of the CommandTraceLog.
     * @throws IOException
     */
    public static String getLog(CommandTrace commandTrace) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        // The command log sits in the job trace directory of the command's step.
        File relLogFile = getRelativeLogFile(commandTrace);
        return getLogAsString(relLogFile);
    }
    
    /**
     * Get a portion of a CommandTrace's log.
     * 
     * @param commandTrace A CommandTrace
     * @param startLine Starting line number
     * @param endLine Ending line number
     * @return String of a portion of a CommandTrace's log.
     * @throws IOException
     */
    public static String getLog(CommandTrace commandTrace, long startLine, long endLine) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        File relLogFile = getRelativeLogFile(commandTrace);        
        return getLogLinesAsString(relLogFile, startLine, endLine);
    }
    
    /**
     * Get the number of lines in a CommandTrace's log.
     * 
     * @param commandTrace A CommandTrace
     * @return The number of lines in a CommandTraceLog.
     * @throws IOException
     */
    public static long getLogLineCount(CommandTrace commandTrace) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        File relLogFile = getRelativeLogFile(commandTrace);
        return getLogLineCount(relLogFile);
    }
    
    /**
     * Get a CommandTrace's output.
     * 
     * @param commandTrace A CommandTrace
     * @return String of the output file for a CommandTrace.
     * @throws IOException
     */
    public static String getOutput(CommandTrace commandTrace) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        
        // Output is a separate file from the command log, ending in output.log instead of log.log.
        File relOutputFile = getRelativeOutputFile(commandTrace);
        return getLogAsString(relOutputFile);
    }
    
    /**
     * Get a CommandTrace's output as a LineNumberReader.
     * 
     * @param commandTrace A CommandTrace
     * @return A LineNumberReader for the output file for a CommandTrace.
     * @throws IOException
     */
    public static LineNumberReader getOutputReader(CommandTrace commandTrace) throws IOException {
        // Stays null when the log file gives no input stream.
        LineNumberReader result = null;
        
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        
        File outputFile = getRelativeOutputFile(commandTrace);

        // Unlike the other readers, the output is returned as a stream rather than as a string of
        // lines.
        ILogFile logFile = RemoteLogFileFactory.getInstance(outputFile.getPath(), true);
        // The caller owns the returned reader and must close it.
        InputStream in = (logFile != null) ? logFile.getInputStream() : null;
        if (in != null) {
            // Output is decoded as UTF-8 whatever the platform default; the LineNumberReader lets
            // the caller track the current line.
            result = IO.number(IO.reader(in, Charset.forName("UTF-8")));
        }
        return result;
    }
    
    /**
     * Get a range of lines from a CommandTraceLog's output file.
     * 
     * @param commandTrace A CommandTrace
     * @param startLine Starting line number.
     * @param endLine Ending line number
     * @return String of the output file for a CommandTrace.
     * @throws IOException
     */
    public static String getOutput(CommandTrace commandTrace, long startLine, long endLine) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        File relOutputFile = getRelativeOutputFile(commandTrace);
        return getLogLinesAsString(relOutputFile, startLine, endLine);
    }
        
    /**
     * Get the number of lines in a CommandTraceLog output file.
     * 
     * @param commandTrace A CommandTrace
     * @return The number of lines in a CommandTrace output file.
     * @throws IOException
     */
    public static long getOutputLineCount(CommandTrace commandTrace) throws IOException {
        if(commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }
        File relOutputFile = getRelativeOutputFile(commandTrace);
        return getLogLineCount(relOutputFile);
    }
    
    /**
     * Get the output file for the provided command.
     * 
     * @param commandTrace A CommandTrace
     * @return FileInfo of the output file for a CommandTrace.
     * @throws IOException
     */
    public static FileInfo getOutputFile(CommandTrace commandTrace) throws IOException {
        FileInfo outputFileInfo = null;
        // This lists the actual files via LogPathHelper instead of building the name, so it can
        // also find a zipped output.
        FileInfo[] logFileInfoArray = LogPathHelper.getInstance().getLogFileInfoArray(commandTrace);
        for(FileInfo logFileInfo:logFileInfoArray) {
            // endsWith matches any prefix, such as the prefix plus "text$plain$output.log" name
            // built by getRelativeOutputFile.
            if(logFileInfo.getName().endsWith("output.log") ||
                    logFileInfo.getName().endsWith("commandOutput.zip")) {
                outputFileInfo = logFileInfo;
                break;
            }
        }
        // Null when no file name matches.
        return outputFileInfo;
    }
    
    /**
     * Gets the error messages from a CommandTraceLog's output file.
     * 
     * @param commandTrace
     * @return Line numbers of the error messages found in the output file.
     * @throws IOException
     */
    public static int[] getOutputErrorLines(CommandTrace commandTrace) throws IOException {
        File relOutputFile = getRelativeOutputFile(commandTrace);
        ILogFile logFile = RemoteLogFileFactory.getInstance(relOutputFile.getPath(), true);
        if(logFile == null) {
            return new int[0];
        }
        // Line numbers come from the log file's post-processing results; an empty list gives an
        // empty array.
        List<Integer> linesOfInterest = logFile.getPostProcessingLinesOfInterest();
        int[] result = new int[linesOfInterest.size()];
        for(int i=0; i<linesOfInterest.size(); i++) {
            // Each Integer is unboxed into the primitive result array.
            result[i] = linesOfInterest.get(i);
        }
        return result;
    }
    
    private static long getLogLineCount(File relLogFile) throws IOException {
        ILogFile logFile = RemoteLogFileFactory.getInstance(relLogFile.getPath(), true);
        if(logFile == null) {
            // -1 marks a missing log file; otherwise the count comes from getLineCount.
            return -1;
        }
        return logFile.getLineCount();
    }
    
    /**
     * Get a log file.
     */
    private static String getLogAsString(File relLogFile) throws IOException {
        // Reads lines 0 to the line count. With no log file the count is -1, and
        // getLogLinesAsString returns an empty string if it also gets no log file.
        return getLogLinesAsString(relLogFile, 0, getLogLineCount(relLogFile));
    }
    
    /**
     * @return empty string if log file does not exist
     */
    private static String getLogLinesAsString(File relLogFile, long startLine, long endLine) throws IOException {
        ILogFile logFile = RemoteLogFileFactory.getInstance(relLogFile.getPath(), true);
        // A missing log file gives an empty string, not null or an exception.
        if (logFile == null) {
            return "";
        }
        String content = logFile.getLines(startLine, endLine);
        // Null content also becomes an empty string, so this method never returns null.
        return (content != null) ? content : "";
    }
    
    /**
     * Get the relative path for a StepTraceLog log file.
     */
    private static File getRelativeLogFile(StepTrace stepTrace) {
        // For example, a step prefix "abc-" gives "abc-text$plain$log.log" inside the job trace
        // directory.
        String jobTraceDir = LogNamingHelper.getInstance().getJobTraceDir(stepTrace.getJobTrace());
        StringBuilder logName = new StringBuilder(LogNamingHelper.getInstance().getPrefix(stepTrace));
        logName.append("text");
        logName.append("$");
        logName.append("plain");
        logName.append("$");
        logName.append("log.log");
        return new File(jobTraceDir, logName.toString());
    }
    
    /**
     * Get the relative path for a CommandTraceLog log file.
     */
    private static File getRelativeLogFile(CommandTrace commandTrace) {
        // Same suffix as the step log, but prefix and directory come from the command and the job
        // trace of its step.
        String jobTraceDir = LogNamingHelper.getInstance().getJobTraceDir(commandTrace.getStepTrace().getJobTrace());
        StringBuilder logName = new StringBuilder(LogNamingHelper.getInstance().getPrefix(commandTrace));
        logName.append("text");
        logName.append("$");
        logName.append("plain");
        logName.append("$");
        logName.append("log.log");
        return new File(jobTraceDir, logName.toString());
    }
    
    /**
     * Get the relative path for a CommandTraceLog output file.
     */
    private static File getRelativeOutputFile(CommandTrace commandTrace) {
        String jobTraceDir = LogNamingHelper.getInstance().getJobTraceDir(commandTrace.getStepTrace().getJobTrace());
        StringBuilder logName = new StringBuilder(LogNamingHelper.getInstance().getPrefix(commandTrace));
        logName.append("text");
        logName.append("$");
        logName.append("plain");
        logName.append("$");
        // Differs from the command log path only in the last segment, output.log instead of
        // log.log.
        logName.append("output.log");
        return new File(jobTraceDir, logName.toString());
    }
    
    /**
     * Private constructor; the class offers only static methods.
     */
    private LogHelper() {
        // empty
    }
}
