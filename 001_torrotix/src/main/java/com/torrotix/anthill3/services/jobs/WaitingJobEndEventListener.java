package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.anthill3.services.exception.ExceptionService;

import java.util.EventObject;

/**
 * An event handler for an event that is fired when a particular job
 * completes.
 */
public class WaitingJobEndEventListener implements EventListener {
    /**
     * The request to check.
     */
    private final JobRequest jobRequest;

    /**
     * The related job trace if any. 
     */
    private JobTrace jobTrace;


    /**
     * Constructor
     * @param jobRequest the JobRequest to listen for.
     */
    public WaitingJobEndEventListener(JobRequest jobRequest) {
        this.jobRequest = jobRequest;
    }
    
    /**
     * Process the specified event object.
     * @param event  An event object for processing.
     */
    public synchronized void handleEvent(EventObject event) {
        UnitOfWork uow = null;
        // Only JobEndedEvent is handled. Other events leave the listener registered.
        if (event instanceof JobEndedEvent) {
            try {
                // A unit of work opened as the system user wraps reading the job trace. It is
                // closed in the finally block.
                uow = UnitOfWork.create(UserFactory.getSystemUser());
                
                // Record the job trace.
                JobEndedEvent endEvent = (JobEndedEvent) event;
                Job job = endEvent.getJob();
                
                setJobTrace(job.getJobTrace());
                // Waiters wake only after jobTrace is set. Both happen under this monitor, so
                // waitForEvent sees the new value.
                notifyAll();
                
                uow.commit();
            }
            catch (PersistenceException e) {
                ExceptionService.getInstance().handleSystemException(e);
                throw new PersistenceRuntimeException(e);
            }
            finally {
                // Remove ourself from the list of event subscribers.
                EventService.getInstance().removeEventListener(this);
                
                if (uow != null) {
                    uow.close();
                }
            }
        }
    }

    /**
     * Returns the class of event that this object wishes to be notified of. 
     * @return this object's event class of interest 
     */
    public Class<JobEndedEvent> getEventClass() {
        return JobEndedEvent.class;
    }

    /**
     * Returns criteria that has to be met for an event to be fired. The
     * criteria specified is considered to be conditional, all of the criteria
     * must be true for the event to be fired.
     * @return array of criteria for the event
     */
    public Criteria[] getCriteria() {
        // Only events whose request field equals this listener's request are delivered.
        return new Criteria[] {new FieldEqualsCriteria("request", getRequest())};
    }

    protected void setJobTrace(JobTrace jobTrace) {
        this.jobTrace = jobTrace;
    }

    /**
     * @return the jobTrace
     */
    public JobTrace getJobTrace() {
        return jobTrace;
    }

    /**
     * @return the jobRequest
     */
    public JobRequest getRequest() {
        return jobRequest;
    }
    
    /**
     * Waits for the corresponding job to finish by listening for
     * the JobEndedEvent.
     * @throws InterruptedException if the thread is interrupted
     */
    public synchronized void waitForEvent() throws InterruptedException {
        // If the job already ended, this returns at once instead of waiting for a notify that has
        // already happened.
        while (getJobTrace() == null) {
            wait();
        }
    }
    
    /**
     * Waits for the corresponding job to finish by listening for
     * the JobEndedEvent.
     * @param maxWait the maximum number of milliseconds for which to wait
     * @throws InterruptedException if the thread is interrupted
     */
    public synchronized void waitForEvent(long maxWait) throws InterruptedException {
        if (getJobTrace() == null) {
            // Per Object.wait, a maxWait of 0 waits without limit. After a timeout, getJobTrace
            // may still be null.
            wait(maxWait);
        }
    }
}
