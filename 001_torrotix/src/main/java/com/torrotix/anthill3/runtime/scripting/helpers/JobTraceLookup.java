package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.services.jobs.StepExecutor;

/**
 * The JobTraceLookup class lets us retrieve the JobTrace from anywhere.
 * 
 */
public final class JobTraceLookup {
    
    /**
     * Gets the current JobTrace.
     * 
     * @return The current JobTrace or null, if there is not a current JobTrace.
     */
    public static JobTrace getCurrent() {
        JobTrace result = null;
        
        // The running step's executor takes precedence; the LookupContext is asked only when that
        // gives no JobTrace.
        StepExecutor exec = StepExecutor.getCurrent();
        if(exec != null) {
            result = exec.getJobTrace();
        }
        
        LookupContext context = LookupContext.getCurrent();
        if(result == null && context != null) {
            result = context.getJobTrace();
        }
        
        // Null when neither source supplies a JobTrace.
        return result;
    }
    
    private JobTraceLookup() {
        // empty
    }
}
