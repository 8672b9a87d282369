package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.singleton.cleanup.Cleanup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.runtime.scripting.session.StepExecutorSession;
import com.torrotix.anthill3.services.agent.AgentRemoteControl;
import com.torrotix.anthill3.services.authtoken.AuthTokenService;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.CommandResultException;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.logfile.io.SplittingOutputStream;
import com.torrotix.commons.util.logging.LoggingContext;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.UnresolvedParameterInPathException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandReceiptCallback;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandResult;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.logic.Criteria;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.apache.bsf.BSFManager;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StepExecutor {
    /** Get class logger */
    private static Logger log = Logger.getLogger(StepExecutor.class.getName());
    
    /**
     * Each thread binds at most one executor. getCurrent returns null until bind is called and
     * after unbind.
     */
    private static ThreadLocal<StepExecutor> thread2executor = new ThreadLocal<StepExecutor>();
    
    public static StepExecutor getCurrent() {
        StepExecutor result = thread2executor.get();
        return result;
    }
    
    public static void bind(StepExecutor executor) {
        thread2executor.set(executor);
    }
    
    public static void unbind() {
        thread2executor.set(null);
    }
    

    /**
     * A CommandReceiptCallback that simply stores the Command Handle who's receipt the callback receives.
     * 
     */
    private static class RecoveryCommandReceiptCallback implements CommandReceiptCallback {
        
        private CommandTrace cmdTrace;
        
        private RecoveryCommandReceiptCallback(CommandTrace cmdTrace) {
            this.cmdTrace = cmdTrace;
        }

        /**
         * @see com.torrotix.devilfish.services.command.CommandReceiptCallback#receiptReceived(com.torrotix.devilfish.services.command.CommandReceipt)
         */
        public void receiptReceived(CommandReceipt receipt) {
            // The handle is committed as soon as the receipt arrives, so it survives if the wait
            // below never completes. getHistoricalCommandReceipt reads it back on a later attempt.
            // A commit failure is only logged and execution goes on.
            if (receipt != null) {
                cmdTrace.setCommandHandle(receipt.getHandle());
                try { UnitOfWork.getCurrent().commit(); }
                catch (Exception e) { log.error(e); }
            }
        }
    }

    private Job job;
    private Session session;
    private Step currentStep;
    private StepTrace currentStepTrace;

    private Command currentCmd = null;
    private CommandTrace[] currentHistoricalCmdTraces;
    private int currentHistoricalCmdTraceIndex = 0;
    
    private List<File> receiptDirectoryList = new ArrayList<File>();

    private AgentRemoteControl currentAgentRemote;

    private boolean timedOut = false;

    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;

    private WorkflowPriorityEnum priority;
    private boolean priorityChanged = false;
    
    /** Stack of pushed steps. */
    private Stack<Step> stepStack = new Stack<Step>();
    /** Stack of pushed step trace sequence numbers. */
    private Stack<Integer> stepTraceSeqStack = new Stack<Integer>();
    /** Stack of pushed currentHistoricalCmdTraces arrays (NOTE: NOT a stack of the step's command traces). */
    private Stack<CommandTrace[]> histCmdTraceStack = new Stack<CommandTrace[]>();
    /** Stack of pushed currentHistoricalCmdTraceIndex indexes. */
    private Stack<Integer> histCmdTraceIndexStack = new Stack<Integer>();
    /** Stack of pushed commands. */
    private Stack<Command> commandStack = new Stack<Command>();
    
    /**
     * @param job the Job for which this StepExecutor will execute Steps.
     */
    public StepExecutor(Job job) {
        this.job = job;
        // A snapshot of the priority. prioritize compares against it to decide whether a change
        // must be written.
        this.priority = job.getJobTrace().getPriority();
    }

    /**
     * Prepare this executor for use, recovering the persisted
     * session of the job trace or creating a new one.
     */
    public void initialize() {
        // The session is recovered only once per executor. A recovery failure is logged and a
        // fresh Session is used instead.
        if (session == null) {
            try {
                session = StepExecutorSession.recoverForJobTrace(getJobTrace());
            }
            catch (Exception e) {
                log.warn("Error restoring Job Session from persistence", e);
            }
        } //Create a new session...
        if (session == null) session = new Session();
    }

    public void execute(Step step, String stepName) throws Throwable {
        initialize();
        
        //always load in the latest jobTrace for proper a 
        //proper list of succeeded step and command traces
        getJob().reloadJobTrace();
        
        execute(step, getJobTrace().createStepTrace(step, stepName));
    }

    /**
     * Whether or not to mark the job's success as WARN's. Used for notifications
     *  on success-with-WARN's-only.
     */
    private boolean markJobWarnOnSuccess = false;

    /**
     * Set whether or not to mark the job's success as WARN's. This is used for
     *  notifications on success-with-WARN's-only.
     * @param markJobWarnOnSuccess {@code true} to mark the job as warnings only
     *  at the success of this step; else {@code false}.
     */
    public void setMarkJobWarnOnSuccess(boolean markJobWarnOnSuccess) {
        this.markJobWarnOnSuccess = markJobWarnOnSuccess;
    }

    /**
     * Determine whether or not to mark the job's success as WARN's. This is used for
     *  notifications on success-with-WARN's-only.
     * @return  {@code true} to mark the job as warnings only
     *  at the success of this step; else {@code false}.
     */
    public boolean isMarkJobWarnOnSuccess() {
        return this.markJobWarnOnSuccess;
    }

    /**
     * Execute a step object for this executor's job.
     * @param step The step to be executed.
     * @param stepTrace The step trace to be associated with the provided step.
     * @throws Throwable
     */
    public void execute(Step step, StepTrace stepTrace) throws Throwable {
        // Cleared for each step, because abortDueToTimeout sets it only for the step that was
        // current at the time.
        this.timedOut = false;

        // When the job is aborted or suspended, the trace is closed with that status and committed
        // before the exception is thrown. A failed commit is only logged, and the exception is
        // still thrown.
        if (isAborted()) {
            Date date = new Date();
            if (stepTrace.getStartDate() == null) {
                stepTrace.setStartDate(date);
            }
            stepTrace.setEndDate(date);
            log.info("Aborting step trace " + stepTrace.getName());
            stepTrace.setStatus(JobStatusEnum.ABORTED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.ABORTED.getName() + " status");
            }
            
            throw new JobAbortedRuntimeException("Job has been aborted.");
        }
        
        if (isSuspended()) {
            Date date = new Date();
            if (stepTrace.getStartDate() == null) {
                stepTrace.setStartDate(date);
            }
            stepTrace.setEndDate(date);
            log.info("Suspending step trace " + stepTrace.getName());
            stepTrace.setStatus(JobStatusEnum.SUSPENDED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.SUSPENDED.getName() + " status");
            }
            
            throw new JobSuspendedRuntimeException("Job has been suspended.");
        }
        
        updatePriorityIfNeeded();
        
        // The timeout flag was cleared at the top of this method, so this only sees a timeout
        // signalled since that reset. The step is then marked FAILED without being performed, and
        // no exception is thrown, so the caller carries on.
        if (isTimedOut()) {
            logStepTimeout();
            Date date = new Date();
            if (stepTrace.getStartDate() == null) {
                stepTrace.setStartDate(date);
            }
            stepTrace.setEndDate(date);
            stepTrace.setStatus(JobStatusEnum.FAILED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.FAILED.getName() + " status");
            }
        }
        else {
            LoggingContext logContext = null;
            UnitOfWork uow = UnitOfWork.getCurrent();
            // Saves the enclosing step's state, so a nested execute call restores it in popStep
            // when it ends.
            pushStep(step, stepTrace);
            receiptDirectoryList.clear();

            try {
                if (stepTrace.getStartDate() == null) {
                    // A null start date means this is the first run of this trace. Otherwise it is
                    // a retry, and the earlier command traces are reused in order, one per command
                    // executed, through getHistoricalCommandTrace.
                    getCurrentStepTrace().setStartDate(new Date());
                }
                else {
                    // Otherwise this will be a retry of the step -- get a
                    //  copy here for the command traces in case we are
                    //  redoing a single command rather than the entire step
                    currentHistoricalCmdTraces = getCurrentStepTrace().getCommandTraceArray();
                }

                // At this point the step trace could have been started previously
                //  but then suspended. To resume the trace, we need to unset the
                //  end date and status, rather that interpret it as already done.
                getCurrentStepTrace().setEndDate(null);
                // RUNNING and the cleared end date are committed before perform(), so a resumed
                // trace is not read as finished while the step runs.
                getCurrentStepTrace().setStatus(JobStatusEnum.RUNNING);
                uow.commit();

                // Opened only after the RUNNING status is committed. The finally block closes it
                // only if it was opened.
                logContext = LoggingContext.open(getCurrentStepTrace());
                step.setStepTrace(getCurrentStepTrace());
                step.setExecutor(this);
                step.setJob(this.job);
                EventService.getInstance().sendEvent(
                    new StepTraceStartDateChangeEvent(getCurrentStepTrace(), this, step));
                step.perform();
                updatePriorityIfNeeded();
            }
            catch (Throwable t) {
                // An interrupted step is not treated as a failure here
                if (!(t instanceof InterruptedException)) {
                    if (log.isEnabledFor(Level.toLevel(Level.ERROR_INT))) {
                        if (t instanceof UnresolvedParameterInPathException) {
                            log.error(t.getMessage());
                        }
                        else if (t.getCause() != null
                                && t.getCause() instanceof UnresolvedParameterInPathException) {
                            log.error(t.getCause().getMessage());
                        }
                    }
                    
                    // Aborts, suspends and non-fatal result failures are not logged with a stack
                    // trace. They are still marked FAILED and rethrown.
                    boolean logError = true;
                    
                    if (t instanceof JobAbortedRuntimeException) {
                        logError = false;
                    }
                    else if (t instanceof JobSuspendedRuntimeException) {
                        logError = false;
                    }
                    
                    if (t instanceof CommandResultException) {
                        CommandResultException resultException = (CommandResultException)t;

                        if (resultException.isNonFatal()) {
                            logError = false;
                        }
                    }
                    
                    if (logError) {
                        // Log error with the Throwable so that the stacktrace
                        //  is at least put into the log as well.
                        log.error(t.getMessage(), t);
                    }

                    getCurrentStepTrace().setStatus(JobStatusEnum.FAILED);
                    throw t;
                }
            }
            finally {
                JobStatusEnum stepEndStatus;

                // The end status is chosen in this order: aborted, then timed out, then any
                // non-RUNNING status already set on the trace (for example FAILED from the catch
                // above), and only otherwise SUCCESS. So a step that threw
                // JobAbortedRuntimeException was marked FAILED above but ends here as ABORTED.
                if (isAborted()) {
                    stepEndStatus = JobStatusEnum.ABORTED;
                }
                else if (isTimedOut()) {
                    logStepTimeout();
                    stepEndStatus = JobStatusEnum.FAILED;
                }
                else {
                    JobStatusEnum status = getCurrentStepTrace().getStatus();
                    if (status != null && !status.equals(JobStatusEnum.RUNNING)) {
                        stepEndStatus = status;
                    }
                    else {
                        stepEndStatus = JobStatusEnum.SUCCESS;

                        // If step execution is okay but the flag for warnings is set, indicate warnings.
                        if (isMarkJobWarnOnSuccess() && JobStatusEnum.SUCCESS.equals(stepEndStatus)) {
                            stepEndStatus = JobStatusEnum.SUCCESS_WARN;
                        }
                    }
                }
                
                getCurrentStepTrace().setStatus(stepEndStatus);
                getCurrentStepTrace().setEndDate(new Date());
                
                // Be sure the markJobWarnOnSuccess is reset to not leak to other steps.
                setMarkJobWarnOnSuccess(false);

                EventService.getInstance().sendEvent(new StepTraceEndDateChangeEvent(getCurrentStepTrace()));

                // After popStep, getCurrentStepTrace refers to the enclosing step or is null, so
                // every update to this step's trace must come before this line.
                popStep();
                
                try {
                    // Keep the receipt info when the job was suspended
                    if (!isSuspended() && getJobTrace().getAgent() != null) {
                        FileServiceClient fileServiceClient = newFileServiceClient(getJobTrace().getAgent().getEndpoint());
                        while (receiptDirectoryList.size() > 0) {
                            File receiptDirectory = receiptDirectoryList.remove(0);
                            fileServiceClient.deleteFile(receiptDirectory);
                        }
                    }
                
                    // The trace changes are committed before the session is stored. A failure to
                    // store the session is only logged.
                    uow.commit();
                }
                finally {
                    try {
                        StepExecutorSession.storeCurrent();
                    }
                    catch (Exception e) {
                        log.warn("Could not serialize StepExecutor session to disk!", e);
                    }
                
                    if (logContext != null) {
                        logContext.close();
                    }
                }

                // An exception thrown from this finally block replaces whatever the try block was
                // throwing, so an abort or suspend always reaches the caller, even when the step
                // also failed for another reason.
                if (isAborted()) {
                    throw new JobAbortedRuntimeException("Job has been aborted.");
                }
                else if (isSuspended()) {
                    throw new JobSuspendedRuntimeException("Job has been suspended.");
                }
            }
        }
    }

    /**
     * Execute the provided command using the provided agent to facilitate said execution.
     * @param cmd The command to be executed on the provided agent.
     * @param cmdName A human-readable name for the provided command.
     * @param agent The agent with which the provided command will be executed.
     * @return The result of the execution of the executed command if execution was
     *  successful; else, null.
     * @throws CommandException If anything goes wrong during command execution.
     * @throws IllegalStateException If command execution is attempted outside of
     *  the scope of a step being executed.
     */
    public Object execute(Command cmd, String cmdName, Agent agent) throws CommandException {
        Object result = null;
        CommandResult cmdResult;
        
        if (agent == null) {
            throw new CommandException("No agent supplied to run the command on.");
        }
        
        Step step = getCurrentStep();
        if (step == null) {
            throw new IllegalStateException("Commands can only be executed within the scope of a step. Aborted: "
                + isAborted() + ", Suspended: " + isSuspended() + ", Timed Out: " + isTimedOut());
        }

        if (step.getPostProcessScript() != null) {
            PostProcessScript pps = step.getPostProcessScript();
            cmd.setPostProcessLanguage(pps.getLanguage());
            cmd.setPostProcessScript(pps.getBodyWithDefaultImports());
        }

        // Only abort is checked before the command runs. A suspended job still runs the command.
        if (isAborted()) {
            Date date = new Date();
            if (getCurrentStepTrace().getStartDate() == null) {
                getCurrentStepTrace().setStartDate(date);
            }
            getCurrentStepTrace().setEndDate(date);
            getCurrentStepTrace().setStatus(JobStatusEnum.ABORTED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.ABORTED.getName() + " status");
            }
            
            throw new JobAbortedRuntimeException("Job has been aborted.");
        }
        
        // Under a timeout no command trace is created and the method returns null.
        if (isTimedOut()) {
            logStepTimeout();
            Date date = new Date();
            if (getCurrentStepTrace().getStartDate() == null) {
                getCurrentStepTrace().setStartDate(date);
            }
            getCurrentStepTrace().setEndDate(date);
            getCurrentStepTrace().setStatus(JobStatusEnum.FAILED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.FAILED.getName() + " status");
            }
        }
        else {
            // Stored so that abort(), called from another thread, can reach the running command
            // through abortCurrentCommand. It is cleared again in the finally block.
            AgentRemoteControl remote = new AgentRemoteControl(agent);
            setCurrentAgentRemote(remote);
            updatePriorityIfNeeded();
            
            // On a retry the command at position N in the step reuses the Nth earlier trace. Once
            // the earlier traces run out, new ones are created.
            CommandTrace cmdTrace = getHistoricalCommandTrace();
            if (cmdTrace == null) {
                cmdTrace = getCurrentStepTrace().createCommandTrace(agent, cmdName);
            }
            
            LogNamingHelper logNamingHelper = LogNamingHelper.getInstance();
            
            // Stale output from an earlier attempt at the same trace is removed before the command
            // writes new files.
            File localCommandOutputFile =
                logNamingHelper.createAbsoluteLogFile(cmdTrace, "commandOutput", "zip", "application/zip");
            File localLinesFile =
                logNamingHelper.createAbsoluteLogFile(cmdTrace, "commandOutput", "lines", "application/octet-stream");
            File localMainLogFile =
                logNamingHelper.createAbsoluteLogFile(cmdTrace, "log");
            
            // make sure the target files that are about to be created
            // do not already exist
            removeFile(localCommandOutputFile);
            removeFile(localLinesFile);
            removeFile(localMainLogFile);

            CommandReceipt receipt = getHistoricalCommandReceipt(cmdTrace);
            LoggingContext logContext = LoggingContext.open(cmdTrace);
            String authToken = null;
            
            try {
                pushCommand(cmd);
                cmdTrace.setStartDate(new Date());
                cmdTrace.setEndDate(null);
                cmdTrace.setStatus(JobStatusEnum.RUNNING);
                UnitOfWork.getCurrent().commit();
                // The token is scoped to this command and removed in the finally block whatever
                // the outcome.
                authToken = createTokenAndSetContext(-1);
                cmd.setAuthTokenHeaderName("Authorization-Token");
                cmd.setAuthToken(authToken);
                CommandRequest request = remote.createCommandRequest(cmd);
                
                try {
                    cmd.setLogSubmissionUrl(getLogSubmissionUrl(getJobTrace(), cmdTrace,
                        getCurrentStepTrace()));
                }
                catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }

                CommandInfo commandInfo = null;
                // A stored receipt handle means an earlier attempt already reached the agent.
                // Unless the job is a restart, the executor reattaches to that execution instead
                // of running the command again.
                if (receipt != null && !this.job.isRestart()) {
                    commandInfo = remote.recoverExecution(request, receipt);
                }
                else {
                    commandInfo = remote.executeAndWait(
                        request, new RecoveryCommandReceiptCallback(cmdTrace));
                    // Reload command trace in case execution callback has reloaded
                    //  the session/persistence context.
                    cmdTrace = reloadCommandTrace(cmdTrace.getSeq());
                }

                receipt = commandInfo.getReceipt();
                cmdResult = commandInfo.getResult();

                result = cmdResult.replay();
                cmdTrace.setStatus(JobStatusEnum.SUCCESS);
                
                // do this after we finish recover exec to insure recover has jstatus
                updatePriorityIfNeeded();
            }
            catch (CommandResultException e) {
                cmdTrace.setStatus(JobStatusEnum.FAILED);
                if (e.isNonFatal()) {
                    log.info(e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("STACKTRACE", e);
                    }
                }
                else {
                    throw new CommandResultException(e.getMessage(), e);
                }
            }
            catch (CommandException e) {
                cmdTrace.setStatus(JobStatusEnum.FAILED);
                throw new CommandException(e.getMessage(), e);
            }
            catch (InterruptedException swallow) {
                // An abort or timeout is handled in the finally block.
                cmdTrace.setStatus(JobStatusEnum.FAILED);
                if (!isAborted() && !isTimedOut()) {
                    throw new CommandException("Command execution was interrupted.", swallow);
                }
            }
            catch (Throwable t) {
                cmdTrace.setStatus(JobStatusEnum.FAILED);
                throw new CommandException(t.getMessage(), t);
            }
            finally {
                if (authToken != null) {
                    AuthTokenService authTokenService = getAuthTokenService();
                    authTokenService.removeToken(authToken);
                }
                
                popCommand();
                
                // These checks run after the catches and override any status they set, including
                // SUCCESS.
                if (isAborted()) {
                    cmdTrace.setStatus(JobStatusEnum.ABORTED);
                }

                if (isTimedOut()) {
                    logStepTimeout();
                    cmdTrace.setStatus(JobStatusEnum.FAILED);
                }

                // The receipt's log directory is queued for deletion on the agent when the
                // enclosing step ends.
                if (receipt != null) {
                    receiptDirectoryList.add(receipt.getLogFile().getParentFile());
                }
                
                logContext.close();
                
                // set the end date only after closing the log context
                cmdTrace.setEndDate(new Date());
                
                setCurrentAgentRemote(null);
                
                try {
                    UnitOfWork.getCurrent().commit();
                }
                catch (PersistenceException e) {
                    log.error("Unable to persist command status: " + e.toString());
                }
                
                // Thrown from the finally block, so it replaces any CommandException already in
                // flight.
                if (isAborted()) {
                    throw new JobAbortedRuntimeException("Job has been aborted.");
                }
            }
        }
        
        return result;
    }

    /**
     * Execute the provided command on the local filesystem.
     * @param cmd The command to be executed on the local filesystem.
     * @param cmdName A human-readable name for the provided command.
     * @return The result of the execution of the executed command if execution was
     *  successful; else, null.
     * @throws CommandException If anything goes wrong during command execution.
     * @throws IllegalStateException If command execution is attempted outside of
     *  the scope of a step being executed.
     */
    public Object execute(Command cmd, String cmdName) throws CommandException {
        Step step = getCurrentStep();
        if (step == null) {
            throw new IllegalStateException("Commands can only be executed within the scope of a step. Aborted: "
                + isAborted()+ ", Suspended: " + isSuspended() + ", Timed Out: " + isTimedOut());
        }

        if (isAborted()) {
            Date date = new Date();
            if (getCurrentStepTrace().getStartDate() == null) {
                getCurrentStepTrace().setStartDate(date);
            }
            getCurrentStepTrace().setEndDate(date);
            getCurrentStepTrace().setStatus(JobStatusEnum.ABORTED);
            
            try {
                UnitOfWork.getCurrent().commit(); // save late adjustments
            }
            catch (Exception e) {
                log.error("Unable to save current step with "
                    + JobStatusEnum.ABORTED.getName() + " status");
            }
            
            throw new JobAbortedRuntimeException("Job has been aborted.");
        }
        
        if (step.getPostProcessScript() != null) {
            PostProcessScript pps = step.getPostProcessScript();
            cmd.setPostProcessLanguage(pps.getLanguage());
            cmd.setPostProcessScript(pps.getBodyWithDefaultImports());
        }
        
        updatePriorityIfNeeded();
        pushCommand(cmd);
        Object result = null;
        
        CommandTrace cmdTrace = getHistoricalCommandTrace();
        if (cmdTrace == null) {
            // A null agent marks this as a trace for a command run on the server.
            cmdTrace = getCurrentStepTrace().createCommandTrace(null, cmdName);
        }

        LoggingContext logContext = LoggingContext.open(cmdTrace);
        ILogFile plainLogFile = null;
        ILogFile logFile = null;
        // outputFile holds the plain log and is deleted in the finally block. The zip log file is
        // kept.
        File outputFile = null;

        try {
            cmdTrace.setStartDate(new Date());
            cmdTrace.setEndDate(null);
            cmdTrace.setStatus(JobStatusEnum.RUNNING);
            UnitOfWork.getCurrent().commit();
            
            LogNamingHelper logNamingHelper = LogNamingHelper.getInstance();
            
            File localCommandOutputFile =
                logNamingHelper.createAbsoluteLogFile(cmdTrace, "commandOutput", "zip", "application/zip");

            // make sure the target file that is about to be created
            // does not already exist
            if (localCommandOutputFile != null) {
                removeFile(localCommandOutputFile);
            }
            
            logFile = LogFileFactory.getInstance(localCommandOutputFile);

            outputFile = logNamingHelper.createAbsoluteLogFile(cmdTrace);

            // make sure the target file that is about to be created
            // does not already exist
            if (outputFile != null) {
                removeFile(outputFile);
            }
            
            plainLogFile = LogFileFactory.getInstance(outputFile);

            // Both stdout and stderr are written to both log files at once.
            OutputStream outs = new SplittingOutputStream(plainLogFile.getOutputStream(),
                    logFile.getOutputStream());
            PrintStream ps = new PrintStream(outs);

            try {
                cmd.setStandardOut(ps);
                cmd.setStandardErr(ps);
                
                result = cmd.execute();
                // Committed right after execution, before the command trace is reloaded below.
                UnitOfWork.getCurrent().commit();
            }
            finally {
                try {
                    ps.close();
                }
                catch (Exception e) {
                    log.debug("Unable to close output stream: " + e.getMessage(), e);
                }
            }
            
            // Command traces of a VanillaJobTrace requested for Cleanup are not reloaded. For
            // every other job trace the command trace is re-resolved from a reloaded job trace.
            boolean doReload = true;
            JobTrace jobTrace = cmdTrace.getStepTrace().getJobTrace();
            if (jobTrace instanceof VanillaJobTrace) {
                VanillaJobTrace vanillaJobTrace = (VanillaJobTrace) jobTrace;
                Class<?> targetClass = vanillaJobTrace.getRequesterHandle().getTargetClass();
                if (targetClass == Cleanup.class) {
                    doReload = false;
                }
            }

            if (doReload) {
                cmdTrace = reloadCommandTrace(cmdTrace.getSeq());
            }

            if (isAborted()) {
                throw new JobAbortedRuntimeException("Job has been aborted.");
            }
            
            // A timeout is raised as a plain Exception and wrapped into a CommandException by the
            // catch below. The finally block also marks the trace FAILED.
            if (isTimedOut()) {
                throw new Exception("Step has timed out.");
            }
            
            updatePriorityIfNeeded();

            // Stdout and stderr refer to the same file because both streams were written to it.
            CommandResult cmdResult = new CommandResult(result);
            cmdResult.setStdOutFile(outputFile);
            cmdResult.setStdErrFile(outputFile);
            cmdResult.setExitCode(cmd.getExitCode());
            
            postProcessResult(cmd.getPostProcessLanguage(), cmd.getPostProcessScript(), cmdResult);
            cmdTrace.setStatus(JobStatusEnum.SUCCESS);
            
            // The finally block still runs after this return, and an abort detected there throws
            // instead of returning the result.
            return result;
        }
        catch (CommandResultException e) {
            cmdTrace.setStatus(JobStatusEnum.FAILED);
            if (e.isNonFatal()) {
                log.info(e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("STACKTRACE", e);
                }
            }
            else {
                throw e;
            }
        }
        catch (InterruptedException swallow) {
            // Ignore the exception.
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
        finally {
            popCommand();

            if (logFile != null) {
                try {
                    logFile.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close logfile output stream: " + e.getMessage(), e);
                }
            }

            if (plainLogFile != null) {
                try {
                    plainLogFile.close();
                }
                catch (Exception e) {
                    log.warn("Unable to close plain logfile output stream: " + e.getMessage(), e);
                }
            }
            
            if (outputFile != null) {
                try {
                    outputFile.delete();
                }
                catch (Exception e) {
                    log.warn("Unable to delete plain output file: " + e.getMessage(), e);
                }
            }
            
            if (isAborted()) {
                cmdTrace.setStatus(JobStatusEnum.ABORTED);
            }

            if (isTimedOut()) {
                logStepTimeout();
                cmdTrace.setStatus(JobStatusEnum.FAILED);
            }
            
            cmdTrace.setEndDate(new Date());
            
            // Any status still null or RUNNING at this point becomes FAILED. This covers an
            // interrupted command and a CommandException thrown by the command.
            if ((cmdTrace.getStatus() == null) || (cmdTrace.getStatus() == JobStatusEnum.RUNNING)) {
                cmdTrace.setStatus(JobStatusEnum.FAILED);
            }
            
            logContext.close();

            try {
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                log.error("Unable to persist command status: " + e.toString());
            }

            if (isAborted()) {
                throw new JobAbortedRuntimeException("Job has been aborted.");
            }
        }

        return result;
    }

    public Session getSession() {
        return session;
    }

    public JobTrace getJobTrace() {
        return getJob().getJobTrace();
    }
    
    public Job getJob() {
        return job;
    }
    
    public Step getCurrentStep() {
        return currentStep;
    }

    public Command getCurrentCommand() {
        return currentCmd;
    }

    public boolean isAborted() {
        return job.isAborted();
    }

    public boolean isSuspended() {
        return job.isSuspended();
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Aborts the agent command first, then the step. The job's aborted flag is not set here;
     * isAborted reads it from the job.
     */
    public void abort() {
        abortCurrentCommand();

        Step step = getCurrentStep();
        if (step != null) {
            step.abort();
        }
    }
    
    /**
     * Only the step that is current is timed out. A timeout signalled for any other step is
     * ignored. The timeout is in milliseconds and is divided down to whole minutes, so 90000 ms is
     * logged as 1 minute.
     */
    public void abortDueToTimeout(Step step) {
        if (step != null && step.equals(getCurrentStep())) {
            this.timedOut = true;
            log.error("Timing out Step \"" + getCurrentStepTrace().getName() + "\" after "
                + (step.getTimeout() / 60 / 1000) + " minute(s)!");
            
            abortCurrentCommand();
            step.abort();
            
            // If this abort is due to a timeout, be sure to reset the historical command traces.
            this.currentHistoricalCmdTraces = null;
            this.currentHistoricalCmdTraceIndex = 0;
        }
    }
    
    /**
     * Called from another thread. It only records the new priority. The executor thread writes it
     * to the job trace at the next updatePriorityIfNeeded, so job trace changes stay on the
     * executor thread.
     */
    synchronized void prioritize(WorkflowPriorityEnum priority) {
        // Setting the same priority again does not mark it as changed.
        if (!priority.equals(this.priority)) {
            this.priority = priority;
            priorityChanged = true;
        }
    }
    
    private synchronized void updatePriorityIfNeeded() {
        if (priorityChanged) {
            getJobTrace().setPriority(priority);
            priorityChanged = false;
        }
    }
    
    /**
     * The four stacks are always pushed together in pushStep, so they are popped together. The
     * step trace is looked up by sequence number in the current job trace, not kept as an object,
     * because reloadJobTrace may have replaced the trace objects in the meantime.
     */
    private synchronized void popStep() {
        if (!stepStack.isEmpty()) {
            currentStep = stepStack.pop();
            currentStepTrace = getJobTrace().getStepTraceForSequence(stepTraceSeqStack.pop());
            currentHistoricalCmdTraces = histCmdTraceStack.pop();
            currentHistoricalCmdTraceIndex = histCmdTraceIndexStack.pop();
        }
        else {
            currentStep = null;
            currentStepTrace = null;
            currentHistoricalCmdTraces = null;
            currentHistoricalCmdTraceIndex = 0;
        }
    }

    /**
     * Only a non-null current step is saved. For a top-level step nothing is pushed.
     */
    private synchronized void pushStep(Step step, StepTrace stepTrace) {
        Step pushedStep = getCurrentStep();
        if (pushedStep != null) {
            stepStack.push(pushedStep);
            stepTraceSeqStack.push(getCurrentStepTrace().getSeq());
            // A null history array is stored as an empty array. After popping it behaves like
            // null, because no index is below length 0, so getHistoricalCommandTrace returns null.
            histCmdTraceStack.push((currentHistoricalCmdTraces == null)
                ? new CommandTrace[0] : currentHistoricalCmdTraces);
            histCmdTraceIndexStack.push(currentHistoricalCmdTraceIndex);
        }
        currentStep = step;
        currentStepTrace = stepTrace;
        currentHistoricalCmdTraces = null;
        currentHistoricalCmdTraceIndex = 0;
    }

    private synchronized void popCommand() {
        if (!commandStack.isEmpty()) {
            currentCmd = commandStack.pop();
        }
    }

    private synchronized void pushCommand(Command command) {
        Command pushedCommand = getCurrentCommand();
        if (pushedCommand != null) {
            commandStack.push(pushedCommand);
        }
        currentCmd = command;
    }

    /**
     * Example: for jobId 12, command sequence 3 and step sequence 2, the text after the base URL
     * is filetransfer/log?jobId=12&commandSequence=3&stepSequence=2. A slash is added first when
     * the base URL lacks one.
     */
    protected URL getLogSubmissionUrl(
            JobTrace jobTrace, CommandTrace commandTrace, StepTrace stepTrace)
                throws MalformedURLException, PersistenceException {
        if (jobTrace == null) {
            throw new IllegalArgumentException("The parameter jobTrace must be non-null.");
        }

        if (jobTrace.getId() == null) {
            throw new IllegalArgumentException("The value of jobTrace.getId() must be non-null.");
        }

        if (commandTrace == null) {
            throw new IllegalArgumentException("The parameter commandTrace must be non-null.");
        }

        if (stepTrace == null) {
            throw new IllegalArgumentException("The paramter stepTrace must be non-null.");
        }

        StringBuilder externalUrl = new StringBuilder(
            getServerSettings().getAgentExternalUrl());
        if (!externalUrl.toString().endsWith("/")) {
            externalUrl.append("/");
        }

        externalUrl.append("filetransfer/log");
        externalUrl.append("?");
        externalUrl.append("jobId").append("=").append(jobTrace.getId());
        externalUrl.append("&");
        externalUrl.append("commandSequence").append("=").append(commandTrace.getSeq());
        externalUrl.append("&");
        externalUrl.append("stepSequence").append("=").append(stepTrace.getSeq());

        return new URL(externalUrl.toString());
    }

    /**
     * Get a reference to the ServerSettings. This is used to get the external URL for
     *  the agent to which to upload logs.
     * @return  A reference to the ServerSettings.
     * @throws  PersistenceException If anything goes wrong restoring the ServerSettings.
     */
    protected ServerSettings getServerSettings() throws PersistenceException {
        return ServerSettingsFactory.getInstance().restore();
    }

    /**
     * Runs a provided script as a post processing step on the result of a command execution.
     * @param language The language to be passed to {@link org.apache.bsf.BSFManager}
     *  for bean script language selection.
     * @param script The script to be executed on the command result.
     * @param commandResult The result on which the provided script should perform post-processing.
     * @throws Exception If anything goes wrong with the post processing of the result.
     * @throws CommandResultException If the result of a post processing step returns a
     *  command result other than success (other than null, if a Criteria object
     *  is not returned).
     */
    protected void postProcessResult(String language, String script, CommandResult commandResult)
            throws Exception {
        // A null or blank script skips post-processing, and the result is accepted.
        if(script != null && script.trim().length() != 0) {
            log.debug("running post-process script: " + script);
            // The arguments after the language are the source name, line and column that BSF
            // reports in script errors.
            Object scriptResult = new BSFManager().eval(
                language, "noFile", 0, 0, script);
            // A null script result accepts the command. A result that is not a Criteria fails it
            // fatally. A Criteria that does not match fails it as non-fatal, so the executing
            // method logs it and returns null.
            if (scriptResult != null) {
                if (!Criteria.class.isInstance(scriptResult)) {
                    throw new CommandResultException(
                        "PostProcessingScript Returned Unexpected response: " + scriptResult);
                }
                else {
                    Criteria c = (Criteria) scriptResult;
                    if (!c.matches(commandResult)) {
                        throw new CommandResultException(
                            "PostProcessingScript Failing command: " + c.getResultMessage())
                            .setNonFatal(true);
                    }
                }
            }
        }
        else {
            log.debug("no post-process script to run");
        }
    }

    /**
     * Creates a file service client which will connect to the provided endpoint.
     * @param endpoint The endpoint to which the new client should connect.
     * @return A new FileServiceClient object connected to the provided endpoint.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }

    /*
     * Getters and setters for instance variables, and other methods that
     *  abstract access to those instance variables.
     */

    /**
     * Gets a reference to the ServiceRegistry for this StepExecutor.
     * @return A reference to the ServiceRegistry for this StepExecutor.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        // Lazily resolved. Setting null through the setter restores the registry default on the
        // next call.
        if (this.serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }
        return this.serviceRegistry;
    }

    /**
     * Replaces the ServiceRegistry by which this StepExecutor creates the FileServiceClient
     *  for communication with agents.
     * @param serviceRegistry A reference to the ServiceRegistry for this StepExecutor or null, if no
     *  override is desired.
     */
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Gets a reference to the FileServiceClientFactory for this StepExecutor.
     * @return A reference to the FileServiceClientFactory for this StepExecutor.
     * @see #getServiceRegistry()
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        // Looked up by name in the registry on first use. The setter can override it, or reset it
        // with null.
        if (this.fileServiceClientFactory == null) {
            this.fileServiceClientFactory =
                (FileServiceClientFactory)getServiceRegistry().getService("FileServiceClientFactory");
        }
        return this.fileServiceClientFactory;
    }

    /**
     * Replaces the FileServiceClientFactory by which the file service client
     *  is created to be used for communication with agents.
     * @param fileServiceClientFactory A reference to the FileServiceClientFactory
     *  for this StepExecutor or null, if no override is desired.
     */
    protected synchronized void setClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }

    /**
     * The timeout is logged in whole minutes. Nothing is logged when no step is current.
     */
    private void logStepTimeout() {
        if (getCurrentStepTrace() != null && currentStep != null) {
            log.error("Step \"" + getCurrentStepTrace().getName() + "\" timed out because it exceeded "
                + (currentStep.getTimeout() / 60 / 1000) + " minute(s)");
        }
    }

    /**
     * @return A token for the current job trace.
     */
    protected String createTokenAndSetContext(long timeout) {
        
        // The job trace handle is always attached to the token. The project, workflow, request and
        // build life handles are attached only when they are non-null.
        Handle jobTraceHandle = Handle.valueOf(getJobTrace());
        AuthTokenService authTokenService = getAuthTokenService();
        String authToken = authTokenService.createToken(timeout,
            "For job " + jobTraceHandle.getId());
        
        authTokenService.setTokenContextObjectRef(authToken, jobTraceHandle);

        Handle projectHandle = Handle.valueOf(ProjectLookup.getCurrent());
        if (projectHandle != null) {
            authTokenService.setTokenContextObjectRef(authToken, projectHandle);
        }

        Handle workflowHandle = Handle.valueOf(WorkflowLookup.getCurrent());
        if (workflowHandle != null) {
            authTokenService.setTokenContextObjectRef(authToken, workflowHandle);
        }

        Handle requestHandle = Handle.valueOf(BuildRequestLookup.getCurrent());
        if (requestHandle != null) {
            authTokenService.setTokenContextObjectRef(authToken, requestHandle);
        }

        Handle buildLifeHandle = Handle.valueOf(BuildLifeLookup.getCurrent());
        if (buildLifeHandle != null) {
            authTokenService.setTokenContextObjectRef(authToken, buildLifeHandle);
        }

        return authToken;
    }
    
    protected AuthTokenService getAuthTokenService() {
        return AuthTokenService.getInstance();
    }

    /**
     * Get the command trace from a historical command trace collection
     *  from the current step trace.
     * @return A previously existing or persisted command trace which may
     *  be used for reporting a command's status. If the step trace
     *  does not have an existing command trace for the current sequence,
     *  null is returned.
     */
    private CommandTrace getHistoricalCommandTrace() {
        CommandTrace cmdTrace = null;

        // The index advances only when a trace is returned. Once past the end, every later call
        // returns null.
        if ((currentHistoricalCmdTraces != null)
                && (currentHistoricalCmdTraceIndex < currentHistoricalCmdTraces.length)) {
            cmdTrace = currentHistoricalCmdTraces[currentHistoricalCmdTraceIndex];
            currentHistoricalCmdTraceIndex++;
        }

        return cmdTrace;
    }

    /**
     * Restore the receipt for the provided command trace.
     * @param cmdTrace The command trace from which to get an
     *  agent's command receipt.
     * @return The receipt based on the serialized command
     *  receipt handle in the provided command trace or null,
     *  if no such handle exists in the provided command trace.
     */
    private CommandReceipt getHistoricalCommandReceipt(CommandTrace cmdTrace) {
        CommandReceipt receipt = null;
        // Without a stored handle the command is executed afresh rather than recovered.
        if (cmdTrace.getCommandHandle() != null) {
            receipt = new CommandReceipt(cmdTrace.getCommandHandle());
        }
        return receipt;
    }

    private synchronized void setCurrentAgentRemote(AgentRemoteControl remote) {
        currentAgentRemote = remote;
    }

    private synchronized void abortCurrentCommand() {
        if (currentAgentRemote != null) {
            currentAgentRemote.abort();
        }
    }

    private StepTrace getCurrentStepTrace() {
        return currentStepTrace;
    }
    
    /**
     * The step is pointed at the reloaded step trace too, so it does not keep writing to a stale
     * object.
     */
    private CommandTrace reloadCommandTrace(int cmdSeq) throws PersistenceException {
        // Reload the job trace and re-resolve the current step and command traces
        int stepSeq = getCurrentStepTrace().getSeq();
        getJob().reloadJobTrace();
        currentStepTrace = getJobTrace().getStepTraceForSequence(stepSeq);
        CommandTrace commandTrace = getCurrentStepTrace().getCommandTraceForSequence(cmdSeq);
        getCurrentStep().setStepTrace(currentStepTrace);
        return commandTrace;
    }
    
    /**
     * Only regular files are deleted. A warning is logged only if the file still exists after a
     * failed delete.
     */
    private void removeFile(File file) {
        if (file.isFile()) {
            if (!file.delete()) {
                if (file.exists()) {
                    log.warn("Failed to delete " + file.getPath());
                }
            }
        }
    }
}
