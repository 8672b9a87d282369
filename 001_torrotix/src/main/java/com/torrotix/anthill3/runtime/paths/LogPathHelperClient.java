package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.AnthillRuntimeException;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.method.MethodCall;
import com.torrotix.devilfish.services.method.MethodCallResult;
import com.torrotix.devilfish.services.method.TargetObjectSelector;

/**
 * Helper class for getting paths to job trace logs.
 */
public class LogPathHelperClient extends LogPathHelper {

    
    /**
     * Holds no state. The target is looked up when getTargetObject runs, through
     * LogPathHelper.getInstance, not stored as a field.
     */
    static class LogPathHelperTargetObjectSelector implements TargetObjectSelector {
        /**
         * Both ends of a serialized selector must agree on this value.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public Object getTargetObject() {
            Object result = LogPathHelper.getInstance();
            
            return result;
        }
    }
    

    /**
     * Get the base log path.
     * @return The base log path.
     */
    @Override
    public String getBaseLogPath() {
        // Every method here follows one pattern. A MethodCall names the target method by string,
        // gives its parameter types and arguments, and runs through AnthillClient.
        Class<?>[] types = new Class[0];
        Object[] args = new Object[0];
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        // The name must match a LogPathHelper method exactly. The compiler does not check a
        // mismatch, so it only fails at run time.
        MethodCall methodCall = new MethodCall("getBaseLogPath", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            // The cast must match the return type of the named method.
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }

    }


    /**
     * Get the name for the log for a command trace.
     * @param cmdTrace The command trace to get the log name for.
     * @return The log name for the command.
     */
    @Override
    public String[] getLogNameArray(CommandTrace cmdTrace) {
        // This declared parameter type and the name are all that tell this overload apart from the
        // StepTrace one.
        Class<?>[] types = new Class[] {CommandTrace.class};
        Object[] args = new Object[] {cmdTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogNameArray", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    
    /**
     * Get the name for the log for a step trace.
     * @param stepTrace The step trace to get the log name for.
     * @return The log name for the step.
     */
    @Override
    public String[] getLogNameArray(StepTrace stepTrace) {
        // StepTrace here selects the other getLogNameArray overload, with the same name.
        Class<?>[] types = new Class[] {StepTrace.class};
        Object[] args = new Object[] {stepTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogNameArray", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String[])methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }
    
    
    /**
     * Get the log items for a JobTrace.
     * @param jobTrace The jobtrace to get the data for.
     * @return The log items for the job trace.
     */
    @Override
    public LogPathHelperSummary getLogItems(JobTrace jobTrace) {
        // The whole LogPathHelperSummary comes back as one result, not as separate calls.
        Class<?>[] types = new Class[] {JobTrace.class};
        Object[] args = new Object[] {jobTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogItems", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (LogPathHelperSummary) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the directory for job traces on this agent.
     * @param jobTrace The jobtrace to get the log base path for.
     * @return
     */
    @Override
    public String getJobTraceBaseLogPath(JobTrace jobTrace) {
        Class<?>[] types = new Class[] {JobTrace.class};
        Object[] args = new Object[] {jobTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getJobTraceBaseLogPath", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the directory for workflow case logs on this agent.
     * @param workflowCase The workflowcase to get the path for.
     * @return The file containing the the workflow case logs.
     */
    @Override
    public String getWorkflowCaseLogDirPath(WorkflowCase workflowCase) {
        Class<?>[] types = new Class[] {WorkflowCase.class};
        Object[] args = new Object[] {workflowCase};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getWorkflowCaseLogDirPath", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (String) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the file info for the base of the logs on this agent.
     * @return The file info for the log base path.
     */
    @Override
    public FileInfo getBaseLogFileInfo() {
        // Empty arrays match the no-argument getBaseLogFileInfo.
        Class<?>[] types = new Class[] {};
        Object[] args = new Object[] {};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getBaseLogFileInfo", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the file infos for the logs of the CommandTrace.
     * @param cmdTrace the commandtrace to get the log info for.
     * @return The file infos for the logs of the command trace.
     */
    @Override
    public FileInfo[] getLogFileInfoArray(CommandTrace cmdTrace) {
        // The CommandTrace type selects this getLogFileInfoArray overload. The StepTrace one
        // follows below.
        Class<?>[] types = new Class[] {CommandTrace.class};
        Object[] args = new Object[] {cmdTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogFileInfoArray", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the file infos for the logs of the StepTrace.
     * @param stepTrace the steptrace to get the log info for.
     * @return The file infos for the logs of the step trace.
     */
    @Override
    public FileInfo[] getLogFileInfoArray(StepTrace stepTrace) {
        Class<?>[] types = new Class[] {StepTrace.class};
        Object[] args = new Object[] {stepTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogFileInfoArray", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo[]) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the directory for job traces on this agent.
     * @param jobTrace The jobtrace to get the log base path for.
     * @return The file info containing the job logs.
     */
    @Override
    public FileInfo getJobTraceBaseLogFileInfo(JobTrace jobTrace) {
        Class<?>[] types = new Class[] {JobTrace.class};
        Object[] args = new Object[] {jobTrace};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getJobTraceBaseLogFileInfo", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the directory for workflow case logs on this agent.
     * @param workflowCase The workflowcase to get the file info for.
     * @return The file info containing the workflow  case logs.
     */
    @Override
    public FileInfo getWorkflowCaseLogDirFileInfo(WorkflowCase workflowCase) {
        Class<?>[] types = new Class[] {WorkflowCase.class};
        Object[] args = new Object[] {workflowCase};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getWorkflowCaseLogDirFileInfo", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }


    /**
     * Get the log file info for the relative path of a log.
     * @param relativePath The path of a log to retrieve file info for.
     * @return The associated file info for the path.
     */
    @Override
    public FileInfo getLogFileInfo(String relativePath) {
        // A single String argument, passed as given, not resolved against any base path here.
        Class<?>[] types = new Class[] {String.class};
        Object[] args = new Object[] {relativePath};
        TargetObjectSelector tos = new LogPathHelperTargetObjectSelector();
        MethodCall methodCall = new MethodCall("getLogFileInfo", types, args, tos); //$NON-NLS-1$
        MethodCallResult methodCallResult  = null;
        
        try {
            methodCallResult = AnthillClient.getInstance().executeMethodCall(methodCall);
            return (FileInfo) methodCallResult.replay();
        }
        catch (Throwable e) {
            throw new AnthillRuntimeException(e);
        }
    }

}
