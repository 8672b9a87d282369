package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;

/**
 * TimeoutService listens for this type to cancel a step's pending timeout.
 */
public class StepTraceEndDateChangeEvent extends StepTraceEvent {
    private static final long serialVersionUID = 1L;

    public StepTraceEndDateChangeEvent(StepTrace stepTrace) {
        super(stepTrace);
        
        // no specific data is required for this event; the base class handles everything
    }
}
