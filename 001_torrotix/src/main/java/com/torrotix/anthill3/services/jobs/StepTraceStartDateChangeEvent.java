/*
 * Carries the step executor and the step together with the step trace, which is held as the event
 * source, so a listener receiving a start date change can act on that step through its executor.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.step.Step;

public class StepTraceStartDateChangeEvent extends StepTraceEvent {
    private static final long serialVersionUID = 1L;

    // the corresponding step executor
    private final StepExecutor executor;
    
    // the corresponding (most recent) step
    private final Step step;
    

    public StepTraceStartDateChangeEvent(StepTrace stepTrace, StepExecutor executor, Step step) {
        super(stepTrace);
        
        this.executor = executor;
        this.step = step;
    }
    
    public StepExecutor getStepExecutor() {
        return executor;
    }
    
    public Step getStep() {
        return step;
    }
}
