package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;

/**
 * Represent the origin for a build life stamp where the stamp was generated (and assigned) by a JobTrace.
 */
public class BuildLifeStampOriginJobTrace implements BuildLifeStampOrigin {
    
    /**
     * Only the handle is serialized. The transient job trace is rebuilt from it when needed.
     */
    private static final long serialVersionUID = 1L;
    
    private transient JobTrace jobTrace = null;
    protected Handle jobTraceHandle = null;
    
    /**
     * Constructor with a job trace reference
     * 
     * @param jobTrace (not null)
     */
    BuildLifeStampOriginJobTrace(JobTrace jobTrace) {
        if (jobTrace == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a JobTrace reference.");
        }
        this.jobTraceHandle = Handle.valueOf(jobTrace);
        this.jobTrace = jobTrace;
    }
    
    /**
     * Keeps only the handle. The job trace is loaded on the first getJobTrace call.
     */
    BuildLifeStampOriginJobTrace(Handle jobTraceHandle) {
        if (jobTraceHandle == null) {
            throw new IllegalArgumentException(
                    "Build life stamp can not be created without a JobTrace reference.");
        }
        this.jobTraceHandle = jobTraceHandle;
    }
    
    /**
     * @return The JobTrace instance that created this stamp
     */
    public JobTrace getJobTrace() {
        // The object is null after deserialization or after the handle constructor, so it is
        // loaded from the handle once and then cached.
        if (jobTrace == null && jobTraceHandle != null) {
            jobTrace = (JobTrace) jobTraceHandle.dereference();
        }
        return jobTrace;
    }
    
}
