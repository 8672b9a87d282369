/*
 * Transaction whose run loads a JobTrace through its Handle, sets the status to FAILED, and stamps
 * the one supplied date as both start and end time.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Transaction;

import java.util.Date;

class JobFailedTransaction2 implements Transaction {
    final Handle handle;
    final Date endDate;
    final JobServiceServer server;
    
    JobFailedTransaction2(JobServiceServer server, Handle handle, Date date) {
        this.server = server;
        this.handle = handle;
        this.endDate = date;
    }
    
    public void run()
    throws PersistenceException {
        // The handle must point at a JobTrace; otherwise the cast fails and the status and dates
        // stay untouched.
        JobTrace jobTrace = (JobTrace) handle.dereference();
        jobTrace.setStatus(JobStatusEnum.FAILED);
        jobTrace.setStartDate(endDate);
        jobTrace.setEndDate(endDate);
    }
}
