package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.jobs.StepExecutor;

/**
 * The JobStep class provides access to each step within a job.
 * 
 */
public final class JobStep {
    
    /**
     * Did a step with a given name fail?
     * 
     * @param stepName The name of the step.
     * @return True if the step named failed; false if the step did not fail.
     * Also true if there is no associated step with the provided step name.
     */
    public static boolean failed(String stepName) {
        // Default is a fail
        boolean result = true;
        
        // StepExecutor.getCurrent() is used without a null check, so this must be called while a
        // step executor is current.
        JobTrace jt = StepExecutor.getCurrent().getJobTrace();
        // A missing job trace, or a null or empty name, keeps the default of true.
        if ((jt != null) && (stepName != null) && (stepName.length() > 0)) {
            StepTrace trace = null;
            StepTrace[] stepTraceArray = jt.getStepTraceArray();
            // The first step with a matching name decides; later steps with the same name are
            // ignored.
            for (int i = 0; (i < stepTraceArray.length) && (trace == null); i++) {
                if (stepName.equals(stepTraceArray[i].getName())) {
                    trace = stepTraceArray[i];
                }
            }
            if (trace != null) {
                // Only FAILED counts; any other status of a found step gives false.
                result = JobStatusEnum.FAILED.equals(trace.getStatus());
            }
        }
        
        return result;
    }
    
    private JobStep() {
        // empty
    }
}
