package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.services.workflow.WorkflowService;

/**
 * Trace of a job run as part of a workflow case.
 */
public abstract class WorkflowDefinitionJobTrace
extends JobTrace {
    /**
     * Serializable version number.
     */
    private static final long serialVersionUID = 1L;

    /** the workflow case in which this job trace exists. */
    protected Handle workflowCaseHandle = null;

    /** the job config referred to by this job trace. */
    private WorkflowDefinitionJobConfig workflowDefinitionJobConfig = null;
    /** Handle to the job config referred to by this job trace. */
    protected Handle workflowDefinitionJobConfigHandle = null;
    /** contains the iteration count of the job in the current workflow case (loop) */
    int iteration = -1;

    /**
     * CTOR
     */
    public WorkflowDefinitionJobTrace(boolean isNew) {
        super(isNew);
    }

    /**
     * Create a new job trace for the specified build profile and agent.
     *
     * @param buildProfileHandle The Handle to the buildProfile
     * @param agentHandle The Handle to the agent
     */
    public WorkflowDefinitionJobTrace(Handle buildProfileHandle, Handle agentHandle) {
        super(buildProfileHandle, agentHandle);
    }

    /**
     * Sets the workflow case handle
     * @param workflowCaseHandle the workflow case handle
     */
    protected void setWorkflowCaseHandle(Handle workflowCaseHandle) {
        this.workflowCaseHandle =  workflowCaseHandle;
    }

    /**
     * Get the workflow case
     * @return the workflow case, or null if there is no workflow case handle
     */
    public WorkflowCase getWorkflowCase() {
        WorkflowCase workflowCase = null;
        if (this.workflowCaseHandle != null) {
            // This is dereferenced on every call and not cached, unlike the job config.
            workflowCase = (WorkflowCase) workflowCaseHandle.dereference();
        }

        return workflowCase;
    }

    /**
     * @return the workflowCaseHandle
     */
    public Handle getWorkflowCaseHandle() {
        return workflowCaseHandle;
    }

    /**
     * Sets the job config handle for this job trace.
     */
    protected void setWorkflowDefinitionJobConfigHandle(Handle workflowDefinitionJobConfigHandle) {
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
    }

    /**
     * Dereferences the job config handle once and caches the result.
     * @return The workflow definition job config.
     */
    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        // The first successful lookup is cached. A null result is looked up again on the next
        // call.
        if (workflowDefinitionJobConfig == null && workflowDefinitionJobConfigHandle != null) {
            workflowDefinitionJobConfig = (WorkflowDefinitionJobConfig) workflowDefinitionJobConfigHandle.dereference();
        }
        return workflowDefinitionJobConfig;
    }

    public boolean isAllowedToReadJobConfig() {
        WorkflowDefinitionJobConfig wdjc = getWorkflowDefinitionJobConfig();
        // Without a job config, the config is treated as not readable.
        return wdjc == null ? false : wdjc.isAllowedToRead();
    }

    public JobConfig getJobConfig() {
        WorkflowDefinitionJobConfig wdjc = getWorkflowDefinitionJobConfig();
        // This is null when there is no workflow definition job config.
        return wdjc == null ? null : wdjc.getJobConfig();
    }

    /**
     * Sets the job iteration
     */
    protected void setIteration(int iteration) {
        this.iteration = iteration;
    }

    /**
     * Returns the job iteration.
     * @return The job iteration.
     */
    public int getIteration() {
        // This is -1 until setIteration is called.
        return iteration;
    }

    /**
     * Returns true if this WorkflowDefinitionJobTrace is considered restartable.
     *
     * @return Whether this instance is restartable.
     */
    public boolean isRestartable() {
        boolean restartable = false;

        // The workflow case is checked only for a job that is done and not successful. The service
        // makes the final decision only when all three conditions hold.
        if (isDone() && (!isSuccess()) && (!getWorkflowCase().isComplete())) {
            restartable = WorkflowService.getInstance().isJobRestartable(this);
        }

        return restartable;
    }
}
