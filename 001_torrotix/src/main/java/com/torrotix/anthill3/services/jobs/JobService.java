/*
 * Abstract job-management API with one process-wide instance, taken from the Spring bean named
 * job-service when the class is initialised. Callers reach it through getInstance. The bean may be
 * a JobServiceClient, which forwards read queries remotely, or another subclass. The protected
 * agentAcquired and agentAcquireFailure methods are callbacks for the outcome of agent
 * acquisition.
 */
package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.spring.SpringSupport;

public abstract class JobService {
    
    // .................................................................................................................
    // Class Fields
    // .................................................................................................................
    
    private static final JobService instance = (JobService) SpringSupport.getInstance().getBean("job-service");
    

    // .................................................................................................................
    // Public Class Methods
    // .................................................................................................................
    
    /**
     * @return Returns the one-and-only instance of jobs manager.
     */
    public static JobService getInstance() {
        // Returns the instance resolved once at class initialisation, so every call returns the
        // same object.
        return instance;
    }
    
    public abstract Job[] getQueuedJobs();
    
    public abstract Job[] getTopLevelRunningJobs();
    
    /**
     * Keyed by the JobTrace id, the same id the job listeners add to and remove from the
     * running-id set.
     */
    public abstract boolean isActiveJob(Long jobTraceId);
    
    public abstract void run(JobRequest request) 
    throws JobException, RequiredAgentOfflineException;
    
    public abstract void abort(JobRequest jobRequest);

    public abstract void suspend(JobRequest jobRequest);
    
    public abstract void prioritize(JobRequest jobRequest, WorkflowPriorityEnum priority);
    
    public abstract boolean isShutdown();
    
    public abstract void shutdown();
    
    public abstract void waitForShutdown()
    throws InterruptedException;
    
    /**
     * Receives the agent obtained for a job; agentAcquireFailure is the counterpart that carries
     * an error message instead.
     */
    protected abstract void agentAcquired(Job job, Agent agent);
    
    protected abstract void agentAcquireFailure(Job job, String errorMsg);
}
