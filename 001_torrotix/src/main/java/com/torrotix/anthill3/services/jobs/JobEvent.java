/*
 * Job lifecycle event whose source is the job, stamped with the time it was created.
 */
package com.torrotix.anthill3.services.jobs;

import java.util.Date;
import java.util.EventObject;

public class JobEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Date date = null;

    public JobEvent(Job job) {
        super(job);
        date  = new Date();
    }
    
    public Job getJob() {
        return (Job) getSource();
    }
    
    public Date getDate() {
        // Returns a copy so that callers cannot change the stored time.
        return (Date) date.clone();
    }

}
