/*
 * Defines the operations for locating job, step, command and workflow-case logs, as plain path
 * strings and as FileInfo objects. The concrete implementation is not picked here but comes from
 * the Spring context under the bean name "log-path-helper" the first time getInstance is called.
 * The constants hold the prefixes and separators used in log names, and every *_ID_END equals the
 * platform file separator.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;

public abstract class LogPathHelper {
    private static LogPathHelper instance;
    public static final String DEFAULT_ERROR_LOG = "error.log"; //$NON-NLS-1$
    public static final String JOB_TRACE_LOG_PREFIX = "job"; //$NON-NLS-1$
    public static final String BUILD_REQUEST_LOG_PREFIX = "br"; //$NON-NLS-1$
    public static final String BUILD_REQUEST_ID_END = File.separator;
    public static final String WORKFLOW_CASE_LOG_PREFIX = "wf"; //$NON-NLS-1$
    public static final String WORKFLOW_CASE_ID_END = File.separator;
    public static final String JOB_TRACE_ID_END = File.separator;
    public static final String JOB_TRACE_ID_SEPARATOR = "$"; //$NON-NLS-1$

    public static LogPathHelper getInstance() {
        // The unsynchronized check skips locking once the instance is set, and createInstance
        // repeats the check under its lock, so concurrent first callers perform a single bean
        // lookup.
        if (instance == null) {
            createInstance();
        }

        return instance;
    }


    private static synchronized void createInstance() {
        if (instance == null) {
            // The bean must be a LogPathHelper subclass, or this cast throws ClassCastException.
            instance = (LogPathHelper) SpringSupport.getInstance().getBean("log-path-helper");
        }
    }
    
    abstract public String getBaseLogPath();
    abstract public String[] getLogNameArray(CommandTrace cmdTrace);
    abstract public String[] getLogNameArray(StepTrace stepTrace);
    abstract public String getJobTraceBaseLogPath(JobTrace jobTrace);
    abstract public String getWorkflowCaseLogDirPath(WorkflowCase workflowCase);
    abstract public FileInfo getBaseLogFileInfo();
    abstract public FileInfo[] getLogFileInfoArray(CommandTrace cmdTrace);
    abstract public FileInfo[] getLogFileInfoArray(StepTrace stepTrace);
    abstract public LogPathHelperSummary getLogItems(JobTrace jobTrace);
    abstract public FileInfo getJobTraceBaseLogFileInfo(JobTrace jobTrace);
    abstract public FileInfo getWorkflowCaseLogDirFileInfo(WorkflowCase workflowCase);
    abstract public FileInfo getLogFileInfo(String logName);
}
