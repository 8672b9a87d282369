/*
 * Describes one build-life job to be run. It carries handles to a build profile, a workflow
 * definition job config and a workflow case, plus an iteration number, a lock-for-workflow flag
 * and an optional trace. The name, delegate, agent selector and job graph go to JobRequest.
 * Constructors that take live objects wrap them in new Handles, chain to the matching handle
 * constructor, and then keep the live objects in transient fields so the getters need no lookup.
 * Once an agent is chosen, createJobTrace builds a BuildLifeJobTrace from this request a single
 * time and reuses it, and getJobTrace returns it.
 */
package com.torrotix.anthill3.domain.jobtrace.buildlife;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.services.jobs.AgentSelector;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobGraph;
import com.torrotix.anthill3.services.jobs.JobRequest;

public final class BuildLifeJobRequest extends JobRequest {
    
    private static final long serialVersionUID = -7965060927388056983L;
    
    /**
     * Zero means no iteration; the trace records an iteration number and name only when this is
     * above zero. Only the constructors with a trailing int parameter set it.
     */
    private int iteration = 0;
    private Handle buildProfileHandle = null;
    private Handle workflowDefinitionJobConfigHandle = null;
    /**
     * Either given to a constructor or built on the first createJobTrace call. It is not
     * transient, so it is part of this request's serialized form.
     */
    private BuildLifeJobTrace jobTrace = null;
    private Handle workflowCaseHandle = null;
    /**
     * No constructor sets this, so it starts false and changes only through setLockForWorkflow.
     */
    private boolean lockForWorkflow = false;
    
    /**
     * These are set only by the constructors that take live objects. They are null after
     * deserialization or after building from handles, and the getters then dereference the handles.
     * BuildLifeJobTrace needs getWorkflowCase() to create a trace, and needs the job config too when
     * iteration is above zero.
     */
    private transient WorkflowCase workflowCase = null;
    private transient WorkflowDefinitionJobConfig workflowJobConfig = null;
    
    public BuildLifeJobRequest(String name, BuildProfile buildProfile,
            AgentSelector agentSelector,
            JobDelegate delegate, WorkflowDefinitionJobConfig workflowJobConfig, WorkflowCase workflowCase, JobGraph jobGraph) {
        // Java requires the chained handle constructor to run first, so the transient live objects
        // can only be stored after it returns.
        this(name, new Handle(buildProfile), agentSelector, delegate,
                new Handle(workflowJobConfig), new Handle(workflowCase), jobGraph);
    
        this.workflowCase = workflowCase;
        this.workflowJobConfig = workflowJobConfig;
    }
    
    public BuildLifeJobRequest(String name,
            Handle buildProfileHandle, AgentSelector agentSelector,
            JobDelegate delegate, Handle workflowDefinitionJobConfigHandle, Handle workflowCaseHandle, JobGraph jobGraph) {
        
        super(name, delegate, agentSelector, jobGraph);
        this.buildProfileHandle = buildProfileHandle;
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
    }
    
    /**
     * Same as the first live-object constructor plus an iteration; for example, iteration 2 makes
     * the trace set anthill.job.iteration to "2".
     */
    public BuildLifeJobRequest(String name,
            BuildProfile buildProfile, AgentSelector agentSelector,
            JobDelegate delegate, WorkflowDefinitionJobConfig workflowJobConfig, WorkflowCase workflowCase, JobGraph jobGraph,
            int iteration) {
        this(name, new Handle(buildProfile), agentSelector, delegate,
                new Handle(workflowJobConfig), new Handle(workflowCase), jobGraph);
    
        this.workflowCase = workflowCase;
        this.workflowJobConfig = workflowJobConfig;
        
        this.iteration = iteration;
    }
    
    public BuildLifeJobRequest(String name,
            Handle buildProfileHandle, AgentSelector agentSelector,
            JobDelegate delegate, Handle workflowDefinitionJobConfigHandle, Handle workflowCaseHandle, JobGraph jobGraph,
            int iteration) {
        
        super(name, delegate, agentSelector, jobGraph);
        this.buildProfileHandle = buildProfileHandle;
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        
        this.iteration = iteration;
    }
    
    public BuildLifeJobRequest(String name,
            BuildProfile buildProfile, AgentSelector agentSelector,
            JobDelegate delegate, WorkflowDefinitionJobConfig workflowJobConfig, WorkflowCase workflowCase, BuildLifeJobTrace jobTrace, JobGraph jobGraph) {
        this(name, new Handle(buildProfile), agentSelector, delegate,
                new Handle(workflowJobConfig), new Handle(workflowCase), jobTrace, jobGraph);
    
        this.workflowCase = workflowCase;
        this.workflowJobConfig = workflowJobConfig;
    }
    
    /**
     * Handle form that accepts a trace already built; createJobTrace then returns that trace as
     * given, without copying the name or properties onto it.
     */
    public BuildLifeJobRequest(String name,
            Handle buildProfileHandle, AgentSelector agentSelector,
            JobDelegate delegate, Handle workflowDefinitionJobConfigHandle, Handle workflowCaseHandle, BuildLifeJobTrace jobTrace, JobGraph jobGraph) {
        
        super(name, delegate, agentSelector, jobGraph);
        this.buildProfileHandle = buildProfileHandle;
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        this.jobTrace = jobTrace;
    }
    
    public BuildLifeJobRequest(String name,
            Handle buildProfileHandle, AgentSelector agentSelector,
            JobDelegate delegate, Handle workflowDefinitionJobConfigHandle, Handle workflowCaseHandle, BuildLifeJobTrace jobTrace, JobGraph jobGraph, int iteration) {
        
        super(name, delegate, agentSelector, jobGraph);
        this.buildProfileHandle = buildProfileHandle;
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        this.jobTrace = jobTrace;
        this.iteration = iteration;
    }
    
    public BuildLifeJobRequest(String name,
            BuildProfile buildProfile, AgentSelector agentSelector,
            JobDelegate delegate, WorkflowDefinitionJobConfig workflowJobConfig, WorkflowCase workflowCase,
            BuildLifeJobTrace jobTrace,
            JobGraph jobGraph, int iteration) {
        this(name, new Handle(buildProfile), agentSelector, delegate,
                new Handle(workflowJobConfig), new Handle(workflowCase), jobTrace, jobGraph);
    
        this.workflowCase = workflowCase;
        this.workflowJobConfig = workflowJobConfig;
        this.iteration = iteration;
    }
    
    /**
     * Override from super.
     */
    @Override
    protected JobTrace createJobTrace(Agent agent) {
        // The trace is built only on the first call. Later calls, and requests constructed with a
        // trace, return the existing one whatever agent is passed.
        if (jobTrace == null) {
            // The BuildLifeJobTrace constructor reads this request's handles and its workflow case
            // priority, and reads the job config when iteration is above zero. A request built
            // from handles therefore dereferences them here.
            jobTrace = new BuildLifeJobTrace(this, agent);
            jobTrace.setName(getName());
            // Request properties are copied again after the trace constructor copied them. Both
            // copies follow the iteration properties, so a request property named
            // anthill.job.iteration replaces the value taken from the iteration number.
            for (String propertyName : getPropertyNames()) {
                String propertyValue = getProperty(propertyName);
                jobTrace.setProperty(propertyName, propertyValue);
            }
        }
            
        return jobTrace;
    }
        
    @Override
    public JobTrace getJobTrace() {
        // Null until createJobTrace runs, unless a trace was passed to a constructor.
        return jobTrace;
    }
    
    public Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }
    
    public Handle getWorkflowCaseHandle() {
        return workflowCaseHandle;
    }
    
    public WorkflowCase getWorkflowCase() {
        // Built from handles or deserialized, the case is read through its handle.
        if (workflowCase == null && workflowCaseHandle != null) {
            // Each call dereferences again; the result is not stored in the transient field.
            return (WorkflowCase) workflowCaseHandle.dereference();
        }
    	return workflowCase;
    }
    
    public Handle getWorkflowDefinitionJobConfigHandle() {
        return workflowDefinitionJobConfigHandle;
    }
    
    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        // Built from handles or deserialized, the job config is read through its handle.
        if (workflowJobConfig == null && workflowDefinitionJobConfigHandle != null) {
            // As with the workflow case, this dereferences on every call and does not cache the
            // result.
            return (WorkflowDefinitionJobConfig) workflowDefinitionJobConfigHandle.dereference();
        }
        return workflowJobConfig;
    }
    
    public int getIteration() {
        return iteration;
    }

    /**
     * Gets a flag that indicates whether or not the job should be locked 
     * for the workflow.
     * 
     * @return true if the job should be locked; false otherwise
     */
    public boolean isLockForWorkflow() {
        return lockForWorkflow;
    }

    /**
     * Sets a flag that indicates whether or not the job should be locked 
     * for the workflow.
     * 
     * @param lockForWorkflow true if the job should be locked; false otherwise
     */
    public void setLockForWorkflow(boolean lockForWorkflow) {
        this.lockForWorkflow = lockForWorkflow;
    }
        
}
