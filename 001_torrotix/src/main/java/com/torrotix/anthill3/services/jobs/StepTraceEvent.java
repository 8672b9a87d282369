package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;

import java.util.Date;
import java.util.EventObject;

public class StepTraceEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    
    // an exact timestamp for the event creation (NOT related to start or end date)
    private Date date = new Date();

    /**
     * The step trace becomes the event source. EventObject rejects a null source with
     * IllegalArgumentException.
     */
    public StepTraceEvent(StepTrace stepTrace) {
        super(stepTrace);
    }
    
    public StepTrace getStepTrace() {
        return (StepTrace) getSource();
    }
    
    public Date getDate() {
        // Returns a copy, so callers cannot change the stored creation time.
        return (Date) date.clone();
    }
}
