/*
 * Scopes log output to a job, workflow, step or command by pushing a stamp onto the thread's log4j
 * NDC and having MultiAppender prepare a file appender keyed by the resulting NDC string. Each
 * context records the NDC it found and trims the stack so its stamp lands at a fixed depth. On
 * close it drops its appender and restores the earlier NDC. Because NDC is per thread, a context
 * should be closed on the thread that opened it.
 */
package com.torrotix.commons.util.logging;

import com.torrotix.anthill3.domain.jobtrace.CommandTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.services.logging.LogNamingHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.NDC;

/**
 * Provides logging context utility functions and service.
 */
public class LoggingContext {
    /**
     * Position of each stamp in the NDC stack: job and workflow stamps sit first, step sequences
     * second and command sequences third, so a command context under a step under a job reads like
     * "J 2 7".
     */
    private static final int WORKFLOW_CASE_DEPTH = 1;
    private static final int JOB_TRACE_DEPTH = 1;
    private static final int STEP_TRACE_DEPTH = 2;
    private static final int COMMAND_TRACE_DEPTH = 3;

    /**
     * NDC string as found before opening; close() rebuilds the stack from it.
     */
    private final String priorNdc;

    /**
     * Full space-separated NDC after the push, and the key under which MultiAppender holds this
     * context's appender.
     */
    private final String ndc;

    public static LoggingContext open(JobTrace jobTrace) {
        return openForJobTrace(jobTrace.getId());
    }

    public static LoggingContext openForJobTrace(Long jobTraceId) {
        String jobStamp = LogNamingHelper.getInstance().getJobTraceDir(jobTraceId);
        LoggingContext result = new LoggingContext(jobStamp, JOB_TRACE_DEPTH);
        return result;
    }

    public static LoggingContext open(WorkflowCase workflow) {
        return openForWorkflow(workflow.getId());
    }

    public static LoggingContext openForWorkflow(Long workflowId) {
        String workflowStamp = LogNamingHelper.getInstance().getWorkflowDir(workflowId);
        LoggingContext result = new LoggingContext(workflowStamp, WORKFLOW_CASE_DEPTH);
        return result;
    }

    public static LoggingContext open(StepTrace stepTrace) {
        return openForStepTrace(stepTrace.getSeq());
    }

    public static LoggingContext openForStepTrace(int sequence) {
        LoggingContext result = new LoggingContext(String.valueOf(sequence),STEP_TRACE_DEPTH);
        return result;
    }

    public static LoggingContext open(CommandTrace cmdTrace) {
        return openForCommandTrace(cmdTrace.getSeq());
    }

    public static LoggingContext openForCommandTrace(int sequence) {
        LoggingContext result = new LoggingContext(String.valueOf(sequence), COMMAND_TRACE_DEPTH);
        return result;
    }


    /**
     * Makes close() act only once, even when it is called repeatedly or from several threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Pushes onto whatever stack exists without trimming, so the stamp lands one level below the
     * current NDC.
     */
    protected LoggingContext(String stamp) {
        priorNdc = NDC.get();
        NDC.push(stamp);
        ndc = NDC.get();
        MultiAppender.createAppenderForNdc(ndc);
    }

    protected LoggingContext(String stamp, int depth) {
        priorNdc = NDC.get();
        // Trims the stack to depth-1 entries so the stamp becomes entry number depth. With a stack
        // "J 2 7" and depth 2, the stack is cut to "J" and pushing 4 gives "J 4"; a depth of 1 or
        // less clears the stack.
        NDC.setMaxDepth(depth > 0 ? depth - 1 : 0);
        NDC.push(stamp);
        ndc = NDC.get();
        MultiAppender.createAppenderForNdc(ndc);
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            MultiAppender.closeAppenderForNdc(ndc);
            // The stack is rebuilt from priorNdc split on spaces, so a null prior NDC leaves the
            // thread with no context.
            NDC.clear();
            NdcUtils.replace(priorNdc);
        }
    }
}
