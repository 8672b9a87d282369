/*
 * Chooses, for a relative log path, between the live log of a command running on a remote agent
 * and the stored copy of the log. Paths that begin with "job" are parsed for a job trace id, and
 * that trace is restored. If it is a running build-life or operations trace and the path contains
 * a '$', the step and command indices parsed from the path pick a CommandTrace. A running command
 * with an agent yields a RemoteLogFile. Every other case, including index parse failures that
 * raise NumberFormatException, falls through to a FileInfoLogFile built through LogPathHelper. The
 * shorter overloads only fill in the platform separator and mustExist=false.
 */
package com.torrotix.commons.logfile;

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
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RemoteLogFileFactory {
    
    
    /*
     * Members
     */
    
    private static final Logger log = Logger.getLogger(RemoteLogFileFactory.class.getName()); 
    
    
    /*
     * Methods
     */
    
    public static ILogFile getInstance(String relPath) throws IOException {
        return getInstance(relPath, File.separator);
    }
    
    public static ILogFile getInstance(String relPath, String fileSeparator) throws IOException {
        return getInstance(relPath, fileSeparator, false);
    }
    
    /**
     * Retrieve the log file instance.
     * 
     * @param relPath relative path to the log file
     * @param mustExist if true and an output.log file does not exist, the zipped command output is looked up instead
     * @return the log file instance (RemoteLogFile or FileInfoLogFile)
     * @throws IOException
     */
    public static ILogFile getInstance(String relPath, boolean mustExist) throws IOException {
        return getInstance(relPath, File.separator, mustExist);
    }
    
    /**
     * Retrieve the log file instance.
     * 
     * @param relPath relative path to the log file
     * @param fileSeparator the delimiter for the path
     * @param mustExist if true and an output.log file does not exist, the zipped command output is looked up instead
     * @return the log file instance (RemoteLogFile or FileInfoLogFile)
     * @throws IOException
     */
    public static ILogFile getInstance(String relPath, String fileSeparator, boolean mustExist) throws IOException {
        // Separators are normalised before the absolute-path check, so a path written with another
        // platform's separator is tested in its local form.
        relPath = convertPath(relPath, fileSeparator);
        if (new File(relPath).isAbsolute()) {
            throw new IllegalArgumentException("The parameter relPath must be a " +
            		"relative File instance: " + relPath);
        }
        
        // Log files that pertain to running jobs
        if (relPath.startsWith("job")) {
            // A negative id means the path names no job trace. This is reported as a missing log
            // rather than tried as a stored file.
            long jobTraceId = LogNamingHelper.getInstance().parseJobTraceId(relPath);
            
            if (jobTraceId < 0) {
                throw new FileNotFoundException("Requested log not found: '" + relPath + "'");
            }
            
            // get the job trace that pertains to this path
            JobTrace jobTrace = null;
            try {
                // A null result and a persistence failure both become IOException; the original
                // exception is only logged, and only its message is kept.
                jobTrace = JobTraceFactory.getBaseInstance().restore(jobTraceId);
                
                if (jobTrace == null){ 
                    throw new IOException("Error retrieving log file for job, " +
                    		"referenced jobTrace seems to be non-existent!");
                }
                
            } catch (PersistenceException e) {
                log.error("Error retrieving log stream, you may not have permission", e);
                throw new IOException(e.getMessage());
            }
            
            if (jobTrace instanceof BuildLifeJobTrace) {
                BuildLifeJobTrace buildJobTrace = (BuildLifeJobTrace) jobTrace;
                try {
                    // indexOf > 0 requires a '$' after the first character. A path without one
                    // goes straight to the stored file, even while the job is running.
                    if (JobStatusEnum.RUNNING.equals(buildJobTrace.getStatus()) && relPath.indexOf("$") > 0) {
                        // step in use
                        StepTrace[] stepTraceArray = buildJobTrace.getStepTraceArray();
                        int stepTraceIndex = LogNamingHelper.getInstance().parseStepTraceIndex(relPath);
                        // Both indices are checked against the array bounds, so a path naming a
                        // step or command that does not exist falls through instead of throwing.
                        if (stepTraceIndex >= 0 && stepTraceIndex < stepTraceArray.length) {
                            // command in use
                            CommandTrace[] commandTraceArray = stepTraceArray[stepTraceIndex].getCommandTraceArray();
                            int commandTraceIndex = LogNamingHelper.getInstance().parseCommandTraceIndex(relPath);
                            if (commandTraceIndex >= 0 && commandTraceIndex < commandTraceArray.length) {
                                CommandTrace cmdTrace = commandTraceArray[commandTraceIndex];
                                // The command itself must still be running, so a finished command
                                // in a running job is read from storage. Example: with step index
                                // 1 and command index 0, the status checked is that of
                                // stepTraceArray[1].getCommandTraceArray()[0].
                                if (JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())) {
                                    Agent agent = cmdTrace.getAgent();
                                    if(agent != null) {
                                        // The receipt is rebuilt from the trace's command handle.
                                        // Together with the unchanged relative path, it is what
                                        // RemoteLogFile forwards to the agent.
                                        CommandReceipt receipt = new CommandReceipt(cmdTrace.getCommandHandle());
                                        return new RemoteLogFile(agent, receipt, relPath);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e) {
                    // A malformed index in the path is logged as a warning, and the stored file is
                    // used instead.
                    log.warn(e.getMessage(), e);
                }
            }else if(jobTrace instanceof OperationsJobTrace){
                OperationsJobTrace opsJobTrace = (OperationsJobTrace)jobTrace;
                try{
                    // Same selection as the build-life branch, applied to operations job traces; a
                    // trace of any other type goes straight to the stored file.
                    if(JobStatusEnum.RUNNING.equals(opsJobTrace.getStatus()) && relPath.indexOf("$") > 0){
                        // step in use
                        StepTrace[] stepTraceArray = opsJobTrace.getStepTraceArray();
                        int stepTraceIndex = LogNamingHelper.getInstance().parseStepTraceIndex(relPath);
                        if(stepTraceIndex >= 0 && stepTraceIndex < stepTraceArray.length){
                            // command in use
                            CommandTrace[] commandTraceArray = stepTraceArray[stepTraceIndex].getCommandTraceArray();
                            int commandTraceIndex = LogNamingHelper.getInstance().parseCommandTraceIndex(relPath);
                            if(commandTraceIndex >= 0 && commandTraceIndex < commandTraceArray.length){
                                CommandTrace cmdTrace = commandTraceArray[commandTraceIndex];
                                if(JobStatusEnum.RUNNING.equals(cmdTrace.getStatus())){
                                    Agent agent = cmdTrace.getAgent();
                                    if(agent != null){
                                        CommandReceipt receipt = new CommandReceipt(cmdTrace.getCommandHandle());
                                        return new RemoteLogFile(agent, receipt, relPath);
                                    }
                                }
                            }
                        }
                    }
                }catch(NumberFormatException e){
                    log.warn(e.getMessage(), e);
                }
                
            }
        }
        
        // Otherwise use the stored log file
        FileInfo fileinfo = null;
        fileinfo = LogPathHelper.getInstance().getLogFileInfo(relPath);
        // The fallback runs only when mustExist is set and the stored log is missing. Its result
        // is returned whether or not it exists, and FileInfoLogFile then marks it unreadable if it
        // is absent.
        if (!fileinfo.exists() && mustExist){
            if (relPath.endsWith("output.log")){
                // Example: a/text$plain/output.log is rewritten to
                // a/application$zip/commandOutput.zip before it is looked up.
                String output = StringUtil.replace(relPath, "output.log", "commandOutput.zip");
                output = StringUtil.replace(output, "text$plain", "application$zip");
                fileinfo = LogPathHelper.getInstance().getLogFileInfo(output);
            }
        }
        return new FileInfoLogFile(fileinfo);
    }
    
    private static String convertPath(String relPath, String fileSeparator){
        if (relPath == null) {
            throw new IllegalArgumentException("The parameter relPath must be non-null.");
        }
        
        // A null separator means the platform separator, and no replacement happens when the two
        // already match. Example: on a system whose separator is '/', job\7\out with separator '\'
        // becomes job/7/out.
        fileSeparator = (fileSeparator == null ? File.separator : fileSeparator);
        
        if (!File.separator.equals(fileSeparator)) {
            relPath = relPath.replace(fileSeparator, File.separator);
        }
        
        return relPath;
    }
    
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private RemoteLogFileFactory() {
        super();
    }
}
