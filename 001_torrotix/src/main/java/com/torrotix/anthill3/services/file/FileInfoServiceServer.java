/*
 * Serves file contents and log-file details to callers, choosing the source from where the file
 * lives. Each log operation first tests, in isLogFile, whether the canonical path lies under the
 * log directory. For such paths, getLogFile works out the path relative to the base log path. When
 * that path names a running command of a running build-life or operations job, it returns a
 * RemoteLogFile read through the command's agent; otherwise it uses LogFileFactory over the local
 * file. getFileInfoAsStream can also read aggregate files and plain local files, while the
 * line-count, line-range, lines-of-interest and finished queries accept only log files. The class
 * keeps no state apart from its logger.
 */
package com.torrotix.anthill3.services.file;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.runtime.paths.LogPathHelper;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.codestation2.server.AggregateFileInfo;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.logfile.RemoteLogFile;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class FileInfoServiceServer extends FileInfoService {

    private static final Logger log = Logger.getLogger(FileInfoServiceServer.class); 
    
    public FileInfoServiceServer() {
        super();
    }
    
    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoAsStream(com.torrotix.devilfish.services.file.FileInfo)
     * @throws FileNotFoundException
     * @throws IOException
     */
    public InputStream getFileInfoAsStream(FileInfo fileInfo) throws FileNotFoundException, IOException {
        
        // The null check must come first, because every later check dereferences fileInfo;
        // directories and missing files are then rejected before any stream is opened.
        if (fileInfo == null) {
            throw new FileNotFoundException("file can not be null");
        }
        
        if (fileInfo.isDirectory()) {
            throw new FileNotFoundException(fileInfo.getPath() + " is a directory");
        }
    
        if (!fileInfo.exists()) {
            throw new FileNotFoundException(fileInfo.getPath() + " does not exist");
        }
        
        InputStream fileInput = null;
        
        // The log test runs before the aggregate test, so a file under the log directory is always
        // read as a log, which may be the remote log of a running command.
        if (isLogFile(fileInfo)) {
            ILogFile logFile = getLogFile(fileInfo);
            if (logFile == null) {
                throw new FileNotFoundException(fileInfo.getPath() + " not found");
            }
            fileInput = logFile.getInputStream();
        } else if (AggregateFileInfo.isAggregateFileInfo(fileInfo)) {
            fileInput = AggregateFileInfo.getInputStream(fileInfo);
        } else {
            // Plain files are opened by canonical path, so links and relative segments are
            // resolved before reading.
            fileInput = new FileInputStream(new File(fileInfo.getCanonicalPath()));
        }

        return fileInput; 
    }

    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#isFileInfoLocallyAccessible(com.torrotix.devilfish.services.file.FileInfo)
     */
    public boolean isFileInfoLocallyAccessible(FileInfo fileInfo) {
        // Returns true for every argument, including null, without inspecting the file.
        return true;
    }
    
    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoLineCount(com.torrotix.devilfish.services.file.FileInfo)
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Long getFileInfoLineCount(FileInfo fileInfo) throws FileNotFoundException, IOException {
        
        // Only files under the log directory are counted; any other file ends in a
        // FileNotFoundException rather than a count.
        if (isLogFile(fileInfo)){
            ILogFile logFile = getLogFile(fileInfo);         
            if (logFile == null) {
                throw new FileNotFoundException(fileInfo.getPath() + " not found");
            }
            return logFile.getLineCount();
        }

        throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
    }

    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoLines(com.torrotix.devilfish.services.file.FileInfo, java.lang.Long, java.lang.Long)
     */
    public String getFileInfoLines(FileInfo fileInfo, Long start, Long end)
        throws FileNotFoundException, IOException {
        
        if (isLogFile(fileInfo)){
            ILogFile logFile = getLogFile(fileInfo);
            if (logFile == null) {
                throw new FileNotFoundException(fileInfo.getPath() + " not found");
            }
            // start and end are passed to the log file unchanged; their meaning and bounds are
            // decided by ILogFile.getLines.
            return logFile.getLines(start, end);
        }

        throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
    }
    
    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#getFileInfoPostProcessingLinesOfInterest(com.torrotix.devilfish.services.file.FileInfo)
     */
    public List<Integer> getFileInfoPostProcessingLinesOfInterest(FileInfo fileInfo)
        throws FileNotFoundException, IOException {
        
        if (isLogFile(fileInfo)){
            ILogFile logFile = getLogFile(fileInfo);
            if (logFile == null) {
                throw new FileNotFoundException(fileInfo.getPath() + " not found");
            }
            // Returns whatever list the log file reports, remote or local, without copying or
            // filtering it.
            return logFile.getPostProcessingLinesOfInterest();
        }

        throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
    }
    
    /**
     * @see com.torrotix.anthill3.services.file.FileInfoService#isLogFileFinished(com.torrotix.devilfish.services.file.FileInfo)
     */
    public Boolean isLogFileFinished(FileInfo fileInfo)
        throws FileNotFoundException, IOException {
        
        if (isLogFile(fileInfo)){
            ILogFile logFile = getLogFile(fileInfo);
            if (logFile == null) {
                throw new FileNotFoundException(fileInfo.getPath() + " not found");
            }
            // For a RemoteLogFile the answer comes from the agent's running command; for a local
            // file it comes from the file LogFileFactory opened.
            return logFile.isFinished();
        }

        throw new FileNotFoundException(fileInfo.getPath() + " not a log file");
    }
    
    /**
     * Compares plain strings: the canonical path, with symlinks and dot segments resolved, must
     * begin with the log directory path from LogNamingHelper.
     */
    private boolean isLogFile(FileInfo fileInfo) throws IOException {
        String rootLogDir = LogNamingHelper.getInstance().getLogDirPath();
        String filePath = fileInfo.getCanonicalPath(); 
        return filePath.startsWith(rootLogDir);
    }
    
    private ILogFile getLogFile(FileInfo fileInfo) throws IOException {
        ILogFile logFile = null;

        // We want the path relative to the base log directory
        String baseLogPath = LogPathHelper.getInstance().getBaseLogPath() + File.separator;
        // The unresolved path is used here, not the canonical one, so that the relative path keeps
        // the form LogNamingHelper parses. For example, base "/srv/logs" plus separator turns
        // "/srv/logs/job..." into "job...". replace removes every occurrence of the base, not only
        // a leading one.
        String relPath = fileInfo.getUnresolvedPath().replace(baseLogPath, "");

        // job logs: the relative path starts with "job"
        if (relPath.startsWith("job")) {
            // A negative id means the relative path did not yield a job trace id, which is
            // reported as a missing log.
            long jobTraceId = LogNamingHelper.getInstance().parseJobTraceId(relPath);
            if (jobTraceId < 0) {
                // requested log file doesn't exist
                throw new FileNotFoundException("Requested log not found: '" + 
                        relPath + "'");
            }
            JobTrace jobTrace;
            try {
                // A missing trace and a persistence failure both become IOException. The
                // PersistenceException is passed on by message only, so its stack trace survives
                // only in the error log written below.
                jobTrace = JobTraceFactory.getBaseInstance().restore(jobTraceId);
                if (jobTrace == null) {
                    throw new IOException("Error retrieving log file for job, referenced jobTrace seems to be non-existent!");
                }
            }
            catch (PersistenceException e) {
                // Log the stack trace
                log.error("Error retrieving log stream, you may not have permission", e);
                throw new IOException(e.getMessage());
            }

            if (jobTrace instanceof BuildLifeJobTrace) {
                BuildLifeJobTrace buildJobTrace = (BuildLifeJobTrace) jobTrace;
                try {
                    // A remote log is only considered while the job is running and the path holds
                    // a '$' after its first character. In every other case logFile stays null and
                    // the local file is used.
                    if (JobStatusEnum.RUNNING.equals(buildJobTrace.getStatus()) && relPath.indexOf('$') > 0) {
                        StepTrace[] stepTraceArray = buildJobTrace.getStepTraceArray();

                        int stepTraceIndex = LogNamingHelper.getInstance().parseStepTraceIndex(relPath);
                        // An out-of-range step index leaves logFile null, so the local file is
                        // read instead of throwing ArrayIndexOutOfBoundsException.
                        if (stepTraceIndex < 0 || stepTraceIndex >= stepTraceArray.length) {
                            // nothin
                        }
                        else {
                            CommandTrace[] cmdTraceArray = stepTraceArray[stepTraceIndex]
                                    .getCommandTraceArray();

                            int cmdTraceIndex = LogNamingHelper.getInstance().parseCommandTraceIndex(
                                    relPath);

                            if (cmdTraceIndex < 0 || cmdTraceIndex >= cmdTraceArray.length) {

                                // nothin
                            }
                            else {
                                CommandTrace cmdTrace = cmdTraceArray[cmdTraceIndex];

                                // The command itself must still be running and have an agent; the
                                // receipt built from its command handle tells the agent which
                                // command's output to read.
                                if (JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())) {
                                    Agent agent = cmdTrace.getAgent();
                                    if (agent != null) {
                                        CommandReceipt receipt = new CommandReceipt(cmdTrace
                                            .getCommandHandle());
    
                                        logFile = new RemoteLogFile(agent, receipt, relPath);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e) {
                    // A path whose step or command index does not parse only produces a warning;
                    // logFile stays null, so the local file is used.
                    log.warn(e.getMessage(), e);
                }
            }
            // Start Operations JobTrace
            else if (jobTrace instanceof OperationsJobTrace){
                // Follows the build-life branch step for step for operations jobs: same running
                // and '$' checks, same index bounds and same remote-log construction.
                OperationsJobTrace opsJobTrace = (OperationsJobTrace) jobTrace;
                try {
                    if (JobStatusEnum.RUNNING.equals(opsJobTrace.getStatus()) && relPath.indexOf('$') > 0) {
                        StepTrace[] stepTraceArray = opsJobTrace.getStepTraceArray();

                        int stepTraceIndex = LogNamingHelper.getInstance().parseStepTraceIndex(relPath);
                        if (stepTraceIndex < 0 || stepTraceIndex >= stepTraceArray.length) {
                            // nothin
                        }
                        else {
                            CommandTrace[] cmdTraceArray = stepTraceArray[stepTraceIndex]
                                    .getCommandTraceArray();

                            int cmdTraceIndex = LogNamingHelper.getInstance().parseCommandTraceIndex(
                                    relPath);

                            if (cmdTraceIndex < 0 || cmdTraceIndex >= cmdTraceArray.length) {

                                // nothin
                            }
                            else {
                                CommandTrace cmdTrace = cmdTraceArray[cmdTraceIndex];

                                if (JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())) {
                                    Agent agent = cmdTrace.getAgent();
                                    if (agent != null) {
                                        CommandReceipt receipt = new CommandReceipt(cmdTrace
                                            .getCommandHandle());
    
                                        logFile = new RemoteLogFile(agent, receipt, relPath);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e) {
                    log.warn(e.getMessage(), e);
                }
            
            // End Operations JobTrace
            }
            
        }

        // The local fallback covers paths not starting with "job", finished jobs or commands, bad
        // indices and agentless commands.
        if (logFile == null) {
            logFile = LogFileFactory.getInstance(new File(fileInfo.getCanonicalPath()));
        }

        // May still be null if LogFileFactory gives no instance; every public caller turns a null
        // into FileNotFoundException.
        return logFile; 
    }
}
