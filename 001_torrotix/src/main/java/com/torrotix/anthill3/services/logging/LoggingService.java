package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.spring.SpringSupport;

import java.io.File;
import java.io.IOException;

/**
 *  LoggingService provides access to the logs of build requests, workflows, jobs, steps
 *  and commands.
 *
 */
public abstract class LoggingService {

    /** static instance */
    private static volatile LoggingService instance = null;
    
    /** default error log file name */
    public static final String DEFAULT_ERROR_LOG = "error.log";
    
    /**
     * Directory prefix of job trace logs
     */
    public static final String JOB_TRACE_LOG_PREFIX = "job";
    
    /**
     * Directory prefix of build request logs
     */
    public static final String BUILD_REQUEST_LOG_PREFIX = "br";
    
    /**
     * End marker of the build request id in a log name
     */
    public static final String BUILD_REQUEST_ID_END = File.separator;

    /**
     * Directory prefix of workflow case logs
     */
    public static final String WORKFLOW_CASE_LOG_PREFIX = "wf";
    
    /**
     * End marker of the workflow case id in a log name
     */
    public static final String WORKFLOW_CASE_ID_END = File.separator;
    
    /**
     * End marker of the job trace id in a log name
     */
    public static final String JOB_TRACE_ID_END = File.separator;
    
    /**
     * Separator of the step and command parts in a log name
     */
    public static final String JOB_TRACE_ID_SEPARATOR = "$";
    

    //**********************************************************************************************
    // CLASS METHODS
    //**********************************************************************************************

    /**
     * Gets the LoggingService instance
     * 
     * @return the instance of this singleton class
     */
    public static LoggingService getInstance() {
        // Only the first calls take the lock. Once an instance is set, it is returned without
        // synchronization.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Instance creator
     */
    private synchronized static void createInstance() {
        // Checked again under the class lock, so concurrent first calls look up the bean only
        // once.
        if (instance == null) {
            // The "logging-service" bean in the Spring configuration decides the implementation
            // for this process.
            instance = (LoggingService) SpringSupport.getInstance().getBean("logging-service");
        }
    }

    //**********************************************************************************************
    // Instance METHODS
    //**********************************************************************************************

    /**
     * Constructor
     */
    protected LoggingService() {}
    
    //----------------------------------------------------------------------------------------------
    /**
     * @param relLogFile relative log file
     * 
     * @return line information for the log file
     * @throws IOException
     */
    abstract public int[] getLines(File relLogFile) throws IOException;

    //----------------------------------------------------------------------------------------------
    /**
     * @param relLogFile - relative log file
     * 
     * @return whether the logfile exists or not
     */
    abstract public boolean doesLogExist(File relLogFile);

    //----------------------------------------------------------------------------------------------
    /**
     * @param agentTrace - command trace to fetch logs for
     * 
     * @return log names for the command trace
     */
    abstract public String[] getLogNameArray(CommandTrace agentTrace);

    //----------------------------------------------------------------------------------------------
    /**
     * @param stepTrace - stepTrace obj to fetch logs for
     * 
     * @return log names for the step trace
     */
    abstract public String[] getLogNameArray(StepTrace stepTrace);
}
