package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 *  LogNamingHelper
 *
 */
public class LogNamingHelper {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(LogNamingHelper.class.getName());
    /**
     * Separates the step number, command number, mime type parts and name in log file names. It is
     * the same character as LoggingService.JOB_TRACE_ID_SEPARATOR, which the parse methods search
     * for.
     */
    private static final char SEP = '$';
    
    private static LogNamingHelper instance;
    
    static {
        // Created eagerly; the helper holds no state, so one shared instance serves every caller.
        instance = new LogNamingHelper();
    }
    
    public static LogNamingHelper getInstance() {
        return instance;
    }
    
    //**********************************************************************************************
    // Instance
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the absolute log file name for the given build request
     *
     * @param request The BuildRequest, 'main' workflow will be assumed.
     * @return The absolute file for main logging.
     */
    public File createAbsoluteLogFile(BuildRequest request) {
        // Uses the request's "main" log; returns null when the log directory variable is unset.
        return this.createAbsoluteRequestLogFile(request.getId());
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Creates the absolute file for the given <code>requestId</code> from 
     * the anthill3/logs.dir with the relative log file path
     * 
     * @return The file <code><anthill home>/<LOG_DIR_NAME>/<request id path></code>,
     */
    public File createAbsoluteRequestLogFile(Long requestId) {
        File result = null;
        
        // Null when "anthill3/logs.dir" has no value, and then the result is null too.
        String logDirPath = this.getLogDirPath();
        if (logDirPath != null) {
            File logDir = new File(logDirPath);
            File logFile = this.createRelativeRequestLogFile(requestId);
            
            // With logs.dir "/logs" and request id 1234567, this gives
            // /logs/br/567/234/1/main.log.
            result = new File(logDir, logFile.getPath());
        }
            
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the path to the log directory.
     *
     * @return The path to the log directory.
     */
    public String getLogDirPath() {
        return VarService.getInstance().getVarValue("anthill3/logs.dir");
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log os the given build request.
     *
     * @param request The BuildRequest
     * @return The log for the build request.
     */
    public File createRelativeLogFile(BuildRequest request) {
        return this.createRelativeRequestLogFile(request.getId());
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Creates the relative log file for the given <code>requestId</code>
     * 
     * @return The file <code><request id path>/main.log</code>
     */
    public File createRelativeRequestLogFile(Long requestId) {
        File result = null;
        
        String fileName = "main.log";
        // For request 1234567 this gives br/567/234/1/main.log, relative to the log directory.
        result = new File(this.getRequestDir(requestId), fileName);
            
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log for the given workflow.
     *
     * @param workflow The workflow
     * @return The log for the workflow.
     */
    public File createRelativeLogFile(WorkflowCase workflow) {
        File result = null;
        
        String fileName = "main.log";
        result = new File(this.getWorkflowDir(workflow), fileName);
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log for the given Job Trace.
     *
     * @param jobTrace The job trace
     * @return The log for the job trace.
     */
    public File createRelativeLogFile(JobTrace jobTrace) {
        File result = null;
        
        final String fileName = "main.log";
        result = new File(this.getJobTraceDir(jobTrace), fileName);
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log for the given Step Trace.
     *
     * @param stepTrace The Step trace.
     * @return The log for the step trace.
     */
    public File createRelativeLogFile(StepTrace stepTrace) {
        File result = null;
        
        // A step log sits in its job's directory, named from the step sequence: step 3 gives
        // "3$.log".
        final String fileName = this.getPrefix(stepTrace) + ".log";
        result = new File(this.getJobTraceDir(stepTrace.getJobTrace()), fileName);
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the relative log file for the given command trace with the name "output",
     *  extension "log" and mime type "text/plain".
     *
     * @param commandTrace The command trace
     * @return The log for the command trace.
     */
    public File createRelativeLogFile(CommandTrace commandTrace) {
        // The command overloads below default to name "output", extension "log" and mime type
        // "text/plain".
        return this.createRelativeLogFile(commandTrace, "output", "log", "text/plain");
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the absolute log file for the given command trace with the name "output",
     *  extension "log" and mime type "text/plain".
     *
     * @param commandTrace The command trace
     * @return The absolute log file for the command trace.
     */
    public File createAbsoluteLogFile(CommandTrace commandTrace) {
        return this.createAbsoluteLogFile(commandTrace, "output", "log", "text/plain");
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the relative log file for the given command trace with the given name,
     *  extension "log" and mime type "text/plain".
     *
     * @param commandTrace The command trace
     * @param name The name of the log file.
     * @return The relative log file for the command trace.
     */
    public File createRelativeLogFile(CommandTrace commandTrace, String name) {
        return this.createRelativeLogFile(commandTrace, name, "log", "text/plain");
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the absolute log file for the given command trace with the given name,
     *  extension "log" and mime type "text/plain".
     *
     * @param commandTrace The command trace
     * @param name The name of the log file.
     * @return The absolute log file for the command trace.
     */
    public File createAbsoluteLogFile(CommandTrace commandTrace, String name) {
        return this.createAbsoluteLogFile(commandTrace, name, "log", "text/plain");
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the relative log file for the given command trace, named from the command prefix,
     *  the mime type, the name and the extension.
     *
     * @param commandTrace The command trace
     * @param name The name of the log file.
     * @param ext The extension of the file name.
     * @param mimeType The mimeType of the file contents.
     * @return The relative log file for the command trace.
     */
    public File createRelativeLogFile(CommandTrace commandTrace, String name, String ext, String mimeType) {
        File result = null;
        
        // Accepts "log" or ".log" alike, so the file name never gets two dots.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }

        // The mime type becomes two SEP-separated parts. getMimeType reads it back by counting SEP
        // characters, so a mime type should hold exactly one '/' and the name no SEP.
        mimeType = mimeType.replace('/', SEP);
        // Step 2, command 5, "text/plain", "output", "log" gives "2$5$text$plain$output.log".
        final String filename = this.getPrefix(commandTrace) + mimeType + SEP + name + "." + ext;
        result = this.createRelativeLogFileWithFilename(commandTrace, filename);
            
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the absolute log file for the given command trace, resolved against the log
     *  directory.
     *
     * @param commandTrace The command trace
     * @param name The name of the log file.
     * @param ext The extension of the file name.
     * @param mimeType The mimeType of the file contents.
     * @return The absolute log file for the command trace.
     */
    public File createAbsoluteLogFile(CommandTrace commandTrace, String name, String ext, String mimeType) {
        File result = null;
        
        // Same variable as getLogDirPath(); the result is null when it is unset.
        String logDirPath = VarService.getInstance().getVarValue("anthill3/logs.dir");
        if (logDirPath != null) {
            File logDir = new File(logDirPath);
            File logFile = this.createRelativeLogFile(commandTrace, name, ext, mimeType);
            
            if (logFile != null) {
                result = new File(logDir, logFile.getPath());
            }
        }
            
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log file within the working directory of the given command trace with the given
     *  filename. 
     *
     * @param commandTrace Determines the working directory and prefix of the log.
     * @param filename The name of the log file.
     * @return The log file with the supplied name within the working directory of the command.
     */
    public File createRelativeLogFileWithFilename(CommandTrace commandTrace, String filename) {
        File result = null;
        
        // Command logs share the directory of the job that owns the command's step.
        final JobTrace jobTrace = commandTrace.getStepTrace().getJobTrace();
        result = new File(this.getJobTraceDir(jobTrace), filename);
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log file within the working directory of the given step trace with the given
     *  filename. 
     *
     * @param stepTrace Determines the working directory and prefix of the log.
     * @param filename The name of the log file.
     * @return The log file with the supplied name within the working directory of the command.
     */
    public File createRelativeLogFileWithFilename(StepTrace stepTrace, String filename) {
        File result = null;
        
        final JobTrace jobTrace = stepTrace.getJobTrace();
        result = new File(this.getJobTraceDir(jobTrace), filename);
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Get the prefix used for the various file naming methods.
     *
     * @param commandTrace The command trace.
     * @return The prefix.
     */ 
    public String getPrefix(CommandTrace commandTrace) {
        final StepTrace stepTrace = commandTrace.getStepTrace();
        final int stepSeq = stepTrace.getSeq();
        final int commandSeq = commandTrace.getSeq();
        
        StringBuilder result = new StringBuilder();
        // Step 2, command 5 gives "2$5$"; the trailing SEP joins it to the mime type.
        result.append(stepSeq);
        result.append(SEP);
        result.append(commandSeq);
        result.append(SEP);
        return result.toString();
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets the prefix used in the various file naming methods.
     * 
     * @param stepTrace The step trace.
     * @return The prefix.
     */
    public String getPrefix(StepTrace stepTrace) {
        String result = null;
        
        final int stepSeq = stepTrace.getSeq();
        // Step 3 gives "3$".
        result = "" + stepSeq + SEP;
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the log name portion of a filename from the MainLogging.
     *
     * @param filename The filename from the main log.
     * @return The name of the log file.
     */
    public String getName(String filename) {
        String result = null;
        
        // Keeps the text after the last SEP, or the whole string when there is none.
        // "job/234/1/2$5$text$plain$output.log" gives "output".
        result = filename.substring(filename.lastIndexOf(SEP) + 1);
        if ("commandOutput.zip".equalsIgnoreCase(result)) {
            result = "output";
        }
        else if (this.getExtension(result).equals(".log")) {
            result = result.substring(0, result.length() - ".log".length());
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Creates a derived log file.
     *
     * @param sourceLog The source file.
     * @param newMimeType The newMimeType for the derived log.
     * @param newExt The extension of the new log.
     * @return The derived file.
     */
    public File createDerivedRelativeLogFile(File sourceLog, String newMimeType, String newExt) {
        File result = null;
        
        String path = sourceLog.getPath();
        
        // The extension is replaced before the mime type. "2$5$text$plain$output.log" with
        // "text/html" and "html" becomes "2$5$text$html$output.html".
        path = this.replaceExtension(path, newExt);
        path = this.replaceMimeType(path, newMimeType);
        
        result = new File(path);
            
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the mimeType out of the given filename.
     *
     * @param log The log file.
     * @return The mime type.
     */
    public String getMimeType(File log) {
        String result = null;
        
        result = this.getMimeType(log.getPath());
        if (result != null) {
            // Drops the SEP on each side of "$text$plain$" and turns the inner one back into '/',
            // giving "text/plain". The result is null when the path holds fewer than two SEP.
            result = result.substring(1, result.length() - 1);
            result = result.replace(SEP, '/');
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets JobTrace logging dir 
     * 
     * {@value LoggingService#JOB_TRACE_LOG_PREFIX}/{jobNumberParentDirs}
     * 
     * @param jobTrace
     * @return
     */
    public String getJobTraceDir(JobTrace jobTrace) {
        // Job 1234 gives "job/234/1". parseJobTraceId reverses this.
        return LoggingService.JOB_TRACE_LOG_PREFIX 
            + File.separatorChar + this.getDirForId(jobTrace.getId());
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets JobTrace logging dir 
     * 
     * {@value LoggingService#JOB_TRACE_LOG_PREFIX}/{jobNumberParentDirs}
     * 
     * @param jobTraceId
     * @return
     */
    public String getJobTraceDir(final Long jobTraceId) {
        return LoggingService.JOB_TRACE_LOG_PREFIX 
            + File.separatorChar + this.getDirForId(jobTraceId);
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets Request logging dir 
     * 
     * {@value LoggingService#BUILD_REQUEST_LOG_PREFIX}/{requestNumberParentDirs}
     * 
     * @param request
     * @return
     */
    public String getRequestDir(BuildRequest request) {
        return this.getRequestDir(request.getId());
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets Request logging dir 
     * 
     * {@value LoggingService#BUILD_REQUEST_LOG_PREFIX}/{requestNumberParentDirs}
     * 
     * @param requestId
     * @return
     */
    public String getRequestDir(Long requestId) {
        // Same layout as job directories, under the "br" prefix.
        return LoggingService.BUILD_REQUEST_LOG_PREFIX
            + File.separatorChar + this.getDirForId(requestId);
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets workflow logging dir 
     * 
     * {@value LoggingService#WORKFLOW_CASE_LOG_PREFIX}/{wfNumberParentDirs}
     * 
     * @param workflow 
     * @return
     */
    public String getWorkflowDir(WorkflowCase workflow) {
        // Same layout under the "wf" prefix.
        return LoggingService.WORKFLOW_CASE_LOG_PREFIX
            + File.separatorChar + this.getDirForId(workflow.getId());
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets workflow logging dir 
     * 
     * {@value LoggingService#WORKFLOW_CASE_LOG_PREFIX}/{wfNumberParentDirs}
     * 
     * @param workflowId 
     * @return
     */
    public String getWorkflowDir(Long workflowId) {
        return LoggingService.WORKFLOW_CASE_LOG_PREFIX
            + File.separatorChar + this.getDirForId(workflowId);
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Parses the jobTraceId out of logName
     * 
     * @param logName relative log file name
     * @return the jobTraceId parsed from the given logName
     */
    public long parseJobTraceId(String logName) {
        // Normalizing first lets names with '/' or '\' parse alike, because JOB_TRACE_ID_END is
        // the platform separator.
        logName = this.correctLogNameSeparators(logName);
        // Assumes the name starts with the job prefix and one separator; this is not checked.
        int idStartIndex = LoggingService.JOB_TRACE_LOG_PREFIX.length() + 1;
        int idEndIndex = logName.lastIndexOf(LoggingService.JOB_TRACE_ID_END);
        
        if (idEndIndex > 0) {
            // For "job/234/1/2$5$text$plain$output.log" this yields "234/1", the digit groups
            // between the prefix and the file name.
            String jobTraceIdStr = logName.substring(idStartIndex, idEndIndex);
            
            if (jobTraceIdStr != null) {
                StringBuilder idBuf = new StringBuilder();
                StringTokenizer tokenizer = new StringTokenizer(jobTraceIdStr);
                    
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken(File.separator);
                    // Each group is put in front of the ones before it, undoing getDirForId:
                    // "234/1" gives "1234". Leading zeros survive, so "005/1" gives 1005.
                    idBuf.insert(0, token);
                }

                try {
                    return Long.parseLong(idBuf.toString());
                } catch (NumberFormatException e) {
                    log.debug("Unable to determine the job trace id from filename = '"
                            + logName + "', '" + jobTraceIdStr + "', is not a number!");
                }
            }
        }
        // -1 means no separator was found or the digits did not form a number.
        return -1;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Parses the step trace index out of the logName.
     * 
     * @param logName Name of the log.
     * @return The step trace index.
     */
    public int parseStepTraceIndex(String logName) {
        logName = this.correctLogNameSeparators(logName);
        int idEndIndex = logName.lastIndexOf(LoggingService.JOB_TRACE_ID_END);
        if (idEndIndex > 0) {
            int sepIndex = logName.indexOf(LoggingService.JOB_TRACE_ID_SEPARATOR);
            if (sepIndex > 0) {
                // Text between the last separator and the first '$': "2" for a command log, "3"
                // for the step log "3$.log".
                String stepTraceIndexStr = logName.substring(idEndIndex
                        + LoggingService.JOB_TRACE_ID_END.length(), sepIndex);
                if (stepTraceIndexStr != null) {
                    try {
                        return Integer.parseInt(stepTraceIndexStr);
                    } catch (NumberFormatException e) {
                        log.warn("Unable to determine the step trace index, '" 
                                + stepTraceIndexStr + "' is not a number!");
                    }
                }
            }
        }
        
        // -1 when there is no separator, no '$', or the text is not a number.
        return -1;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Parses the command trace index out of the logName.
     * 
     * @param logName Name of the log.
     * @return The command trace index.
     */
    public int parseCommandTraceIndex(String logName) {
        logName = this.correctLogNameSeparators(logName);
        int sepIndex = logName.indexOf(LoggingService.JOB_TRACE_ID_SEPARATOR);
        if (sepIndex > 0) {
            // A command log has a second '$' after the step number; a step log such as "3$.log"
            // has none and yields -1.
            int endSepIndex = logName.indexOf(LoggingService.JOB_TRACE_ID_SEPARATOR, sepIndex
                    + LoggingService.JOB_TRACE_ID_SEPARATOR.length());
            if (endSepIndex > 0) {
                // "2$5$text$plain$output.log" gives "5".
                String cmdTraceIndexStr = logName.substring(sepIndex
                        + LoggingService.JOB_TRACE_ID_SEPARATOR.length(), endSepIndex);
                if (cmdTraceIndexStr != null) {
                    try {
                        return Integer.parseInt(cmdTraceIndexStr);
                    } catch (NumberFormatException e) {
                        log.warn("Unable to determine the command trace index, '" 
                                + cmdTraceIndexStr + "', is not a number!");
                    }
                }
            }
        }
        
        return -1;
    }
        
    //----------------------------------------------------------------------------------------------
    /**
     * Fixes the path separators of logName to match the system property.
     * 
     * @param logName log name to fix up
     * @return corrected log name
     */
    protected String correctLogNameSeparators(String logName) {
        // collapse any run of '/' or '\' into the platform separator
        return logName.replaceAll("[\\\\/]+", Matcher.quoteReplacement(File.separator));
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Splits the name into it's individual parts.
     *
     * @param name The log name.
     * @return The parts of the names.
     */
    public String[] split(String name) {
        // Cuts at the last '.', so only the extension goes.
        final int extIndex = name.lastIndexOf('.');
        if (extIndex != -1 && extIndex < name.length()) {
            name = name.substring(0, extIndex);
        }

        final List stringList = new ArrayList();
        // StringTokenizer skips empty tokens. "3$.log" gives ["3"], and
        // "2$5$text$plain$output.log" gives ["2", "5", "text", "plain", "output"].
        final StringTokenizer tokenizer = new StringTokenizer(name, SEP + "");
        while (tokenizer.hasMoreTokens()) {
            stringList.add(tokenizer.nextToken());
        }

        String[] result = new String[stringList.size()];
        result = (String[]) stringList.toArray(result);

        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Gets the mimeType within the given filename.
     *
     * @param path The log filename.
     * @return The mime type.
     */
    private String getMimeType(String path) {
        String result = null;
    
        // Walks back over three SEP characters from the end. For "...2$5$text$plain$output.log" it
        // returns "$text$plain$", including both outer SEP.
        int end = path.lastIndexOf(SEP);
        if (end != -1) {
            int start = path.lastIndexOf(SEP, end - 1);
            if (start != -1) {
                start = path.lastIndexOf(SEP, start - 1);
                result = path.substring(start, end + 1);
            }
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Replaces the extension on the given filename.
     *
     * @param path The filename.
     * @param newExt The new extension.
     * @return The filename with the new extension.
     */
    private String replaceExtension(String path, String newExt) {
        String result = path;
        
        // The new extension is accepted with or without its dot.
        if (newExt.charAt(0) != '.') {
            newExt = '.' + newExt;
        }
        
        int oldExtIndex = result.lastIndexOf('.');
        // With no dot, the new extension is appended to the whole path.
        if (oldExtIndex == -1) {
            oldExtIndex = result.length();
        }
        
        result = result.substring(0, oldExtIndex) + newExt;
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets the extension of the filename.
     * 
     * @param path The filename path.
     * @return The extension of the path.
     */
    private String getExtension(String path) {
        String result = "";
        
        final int extIndex = path.lastIndexOf('.');
        if (extIndex != -1 && extIndex < path.length()) {
            result = path.substring(extIndex);
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Replaces the mimeType in the given filename.
     *
     * @param path The filename.
     * @param newMimeType The new mimeType.
     * @return The filename with a replaced mime type.
     */
    private String replaceMimeType(String path, String newMimeType) {
        String result = null;
        
        // Accepts "text/html", "text$html" or "$text$html$"; all end up as "text$html". A value
        // that already holds SEP is not converted from '/'.
        if (newMimeType.indexOf(SEP) == -1) {
            newMimeType = SEP + newMimeType.replace('/', SEP);
        }
        
        if (newMimeType.charAt(0) == SEP) {
            newMimeType = newMimeType.substring(1);
        }
        
        final int lastChar = newMimeType.length() - 1;
        if (newMimeType.charAt(lastChar) == SEP) {
            newMimeType = newMimeType.substring(0, lastChar);
        }
        
        final String oldMimeType = this.getMimeType(path);
        // The path must already carry a mime part as found by getMimeType. The last occurrence is
        // replaced, so the same text earlier in the path is left alone.
        final int oldMimeTypeIndex = path.lastIndexOf(oldMimeType);
        
        final String prefix = path.substring(0, oldMimeTypeIndex);
        final String suffix = path.substring(oldMimeTypeIndex + oldMimeType.length());
        
        // The SEP characters stripped above are put back on both sides.
        result = prefix + SEP + newMimeType + SEP + suffix;
            
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    /**
     * Gets the directory path for an ID, made of groups of three digits starting
     * with the last digits of the ID.
     * 
     * @param id
     * @return
     */
    private String getDirForId(Long id) {
        // 1234567 gives "567/234/1", 1000 gives "000/1" and 123 gives "123". Short groups fall at
        // the end, where the leading digits are.
        StringBuilder dir = new StringBuilder();
        String idStr = String.valueOf(id);
        int end = idStr.length();
        int start = Math.max(0, end-3);
        // start w/ last 3 digits of id as first parent dir, work up to this r/l
        for (int i = 0; (i * 3) < idStr.length(); i++) {
            dir.append(idStr.substring(start, end));
            
            // no trailing separator for last dir (first 3 digits in ID)
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            
            end = start;
            start = Math.max(0, end-3);
        }
        
        return dir.toString();
    }
}
