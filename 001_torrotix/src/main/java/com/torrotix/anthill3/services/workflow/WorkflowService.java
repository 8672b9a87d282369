package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.services.agent.RequiredAgentOfflineException;
import com.torrotix.anthill3.services.jobs.JobException;
import com.torrotix.anthill3.spring.SpringSupport;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base type for the workflow service. The process-wide instance is whatever Spring supplies as the
 * "workflow-service" bean, so the concrete class depends on that process's configuration.
 */
public abstract class WorkflowService {
    
    protected static final Logger log = Logger.getLogger(WorkflowService.class.getName());
    
    private static WorkflowService instance;
    
    public static WorkflowService getInstance() {
        // The unlocked check skips the lock once the instance is set. createInstance checks again
        // under the lock, so concurrent first callers make a single bean lookup and assign the
        // field once.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }
    
    /**
     * This is static synchronized, so it locks on the WorkflowService class. Keep the inner null
     * check: a caller that passed the outer check may arrive after another has already assigned
     * the field.
     */
    static synchronized void createInstance() {
        if (instance == null) {
            instance = (WorkflowService) SpringSupport.getInstance().getBean("workflow-service");
        }
    }
    
    public static final String SYSTEM_PROPERTY_DISABLE_WORKFLOW_LOCKING = "com.torrotix.anthill3.services.workflow.workflowLockingDisabled";
    
    public abstract boolean isShutdown();
    
    public abstract void shutdown();
    
    /**
     * Recover in-process workflows.
     * 
     * @see WorkflowServiceClient#recover
     */
    public abstract void recover();
    
    public abstract void start(WorkflowCase theCase);

    public abstract void start(WorkflowCase theCase, WorkflowExecutionParameters parameters);

    public abstract void start(String serverName, WorkflowCase theCase);
    
    public abstract void start(String serverName, WorkflowCase theCase, WorkflowExecutionParameters parameters);

    public abstract void abort(WorkflowCase workflowCase);
    
    public abstract void forceAbort(WorkflowCase workflowCase);

    public abstract void suspend(WorkflowCase workflowCase);

    public abstract void resume(WorkflowCase workflowCase);
    
    public abstract void prioritize(WorkflowCase workflowCase, WorkflowPriorityEnum priority);

    public abstract void completeWorkflow(WorkflowCase theCase);
    
    /**
     * Update the workspace date for a queued workflow.
     * @param theCase the queued workflow case
     * @param workspaceDate the new workspace date
     */
    public abstract boolean updateQueuedWorkflowWorkspaceDate(WorkflowCase theCase, Date workspaceDate);
    
    public abstract boolean isJobRestartable(WorkflowDefinitionJobTrace jobTrace);
    
    /**
     * Restart a job in a workflow with the provided config
     * 
     * @param workflowJobTrace the job trace to restart
     * @param restartConfig the configuration for this job restart request
     * @throws PersistenceException on failure to persist job trace state
     * @throws RequiredAgentOfflineException if the job's required agent is offline
     * @throws JobException if the job cannot be restarted
     */
    public abstract void restartJob(WorkflowDefinitionJobTrace workflowJobTrace, 
            JobRestartConfig restartConfig) 
    throws PersistenceException, RequiredAgentOfflineException, JobException;
}
