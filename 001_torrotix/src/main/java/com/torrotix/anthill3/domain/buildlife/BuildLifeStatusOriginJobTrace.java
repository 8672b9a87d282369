package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;

import org.apache.commons.lang3.Validate;

/**
 * Represent the origin for a build life status where the status was generated (and assigned) by a JobTrace.
 */
public class BuildLifeStatusOriginJobTrace implements BuildLifeStatusOrigin {
    
    /**
     * Only the handle is serialized. The job trace is reloaded from it on demand.
     */
    private static final long serialVersionUID = 1L;
    
    private transient JobTrace jobTrace = null;
    protected Handle jobTraceHandle = null;
    
    /**
     * Constructor with a job trace reference
     * 
     * @param jobTrace (not null)
     */
    public BuildLifeStatusOriginJobTrace(JobTrace jobTrace) {
        Validate.notNull(jobTrace, "Build life status can not be created without a JobTrace reference.");
        this.jobTraceHandle = Handle.valueOf(jobTrace);
        this.jobTrace = jobTrace;
    }
    
    /**
     * Keeps only the handle. The job trace is loaded on the first getJobTrace call.
     */
    public BuildLifeStatusOriginJobTrace(Handle jobTraceHandle) {
        Validate.notNull(jobTraceHandle,
                "Build life status can not be created without a JobTrace reference.");
        this.jobTraceHandle = jobTraceHandle;
    }
    
    /**
     * @return The JobTrace instance that assigned this status
     */
    public JobTrace getJobTrace() {
        // The job trace is null after deserialization or after the handle constructor. It is
        // loaded once and then cached.
        if (jobTrace == null && jobTraceHandle != null) {
            jobTrace = (JobTrace) jobTraceHandle.dereference();
        }
        return jobTrace;
    }
    
    protected Handle getJobTraceHandle() {
        return jobTraceHandle;
    }
    
    public String getMessage() {
        // Needs a BuildLifeJobTrace, because the text includes its workflow case name. For
        // example, case "Case", trace "Trace" and id 42 give "Case - Trace (42)".
        BuildLifeJobTrace bljt = (BuildLifeJobTrace) getJobTrace();
        return String.format("%s - %s (%d)", bljt.getWorkflowCase().getName(), bljt.getName(), bljt.getId());
    }
    
    @Override
    public String toString() {
        return getMessage();
    }
    
}
