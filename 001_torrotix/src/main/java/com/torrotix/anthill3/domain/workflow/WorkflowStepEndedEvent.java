/*
 * Carries the workflow case and the step that ended. Instead of the step trace itself, it stores a
 * handle to the step's job trace and the step's sequence number.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.Handle;

public class WorkflowStepEndedEvent extends WorkflowEvent {
    private static final long serialVersionUID = 1;
    private final Handle jobTraceHandle;
    private final int stepSeq;

    public WorkflowStepEndedEvent(WorkflowCase wCase, StepTrace trace) {
        super(wCase);
        this.jobTraceHandle = Handle.valueOf(trace.getJobTrace());
        this.stepSeq = trace.getSeq();
    }
    
    /**
     * Resolves the handle on every call and indexes the job trace's step array by the stored
     * sequence, so a step's seq must equal its position in that array.
     */
    public StepTrace getStepTrace() {
        JobTrace jobTrace = (JobTrace) jobTraceHandle.dereference();
        return jobTrace.getStepTraceArray()[stepSeq];
    }
}
