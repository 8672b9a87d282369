package com.torrotix.anthill3.domain.jobtrace.operations;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.services.jobs.AgentSelector;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobGraph;
import com.torrotix.anthill3.services.jobs.JobRequest;

/**
 * Request to run one operations workflow job. The workflow case and job config are kept as
 * Handles, which are serialized, and also as transient objects, which are set only by the
 * constructors that take the objects and are null after deserialization.
 */
public final class OperationsJobRequest extends JobRequest {

    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Integer for the iteration.
     */
    private int iteration = 0;
    /**
     * The two Handles are always set by every constructor, so they are the reliable way to reach
     * the case and config once the transient fields are lost.
     */
    private Handle workflowDefinitionJobConfigHandle = null;
    /**
     * Null unless a trace was supplied at construction or createJobTrace has already run.
     */
    private OperationsJobTrace jobTrace = null;
    private Handle workflowCaseHandle = null;
    private boolean lockForWorkflow = false;


    /**
     * Transient fields
     */
    private transient WorkflowCase workflowCase = null;
    /**
     * Left null by the Handle-only constructors and after deserialization. Both getters then
     * dereference the Handle instead.
     */
    private transient WorkflowDefinitionJobConfig workflowDefinitionJobConfig = null;

    /**
     * Constructor
     * @param jobName job name
     * @param workflowDefinitionJobConfig workflow definition job config
     * @param workflowCase workflow case
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowCase workflowCase,
            JobGraph predecessors) {
        // this() must come first, so the transient objects are filled in only after the Handle
        // constructor has wrapped them.
        this(jobName, agentSelector, delegate,
                new Handle(workflowDefinitionJobConfig),
                new Handle(workflowCase),
                predecessors);

        this.workflowCase = workflowCase;
        this.workflowDefinitionJobConfig = workflowDefinitionJobConfig;
    }


    /**
     * Constructor
     * @param jobName job name
     * @param workflowDefinitionJobConfigHandle workflow definition job config's Handle
     * @param workflowCaseHandle workflow case's Handle
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            Handle workflowDefinitionJobConfigHandle,
            Handle workflowCaseHandle,
            JobGraph predecessors) {
        // The superclass takes the delegate before the agent selector, the reverse of this
        // constructor's parameter order.
        super(jobName, delegate, agentSelector, predecessors);
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
    }


    /**
     * Constructor
     * @param jobName job name
     * @param workflowDefinitionJobConfig workflow definition job config
     * @param workflowCase workflow case
     * @param iteration iteration number
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowCase workflowCase,
            JobGraph predecessors,
            int iteration) {
        this(jobName, agentSelector, delegate,
                new Handle(workflowDefinitionJobConfig),
                new Handle(workflowCase),
                predecessors);

        this.workflowCase = workflowCase;
        this.workflowDefinitionJobConfig = workflowDefinitionJobConfig;
        this.iteration = iteration;
    }


    /**
     * Constructor
     * @param jobName job name
     * @param workflowDefinitionJobConfigHandle workflow definition job config's Handle
     * @param workflowCaseHandle workflow case's Handle
     * @param iteration iteration number
     */

    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            Handle workflowDefinitionJobConfigHandle,
            Handle workflowCaseHandle,
            JobGraph predecessors,
            int iteration) {
        super(jobName, delegate, agentSelector, predecessors);
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        this.iteration = iteration;
    }


    /**
     * Constructor with a predefined JobTrace.
     * @param jobName job name
     * @param workflowDefinitionJobConfig workflow definition job config
     * @param workflowCase workflow case
     * @param jobTrace predefined job trace
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowCase workflowCase,
            OperationsJobTrace jobTrace,
            JobGraph predecessors) {
        this(jobName,
                agentSelector,
                delegate,
                new Handle(workflowDefinitionJobConfig),
                new Handle(workflowCase),
                jobTrace,
                predecessors);

        this.workflowCase = workflowCase;
        this.workflowDefinitionJobConfig = workflowDefinitionJobConfig;
    }


    /**
     * Constructor with a predefined JobTrace.
     * @param jobName job name
     * @param workflowDefinitionJobConfigHandle workflow definition job config's Handle
     * @param workflowCaseHandle workflow case's Handle
     * @param jobTrace predefined job trace
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            Handle workflowDefinitionJobConfigHandle,
            Handle workflowCaseHandle,
            OperationsJobTrace jobTrace,
            JobGraph predecessors) {
        super(jobName, delegate, agentSelector, predecessors);
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        this.jobTrace = jobTrace;
    }

    /**
     * Constructor with a predefined JobTrace.
     * @param jobName job name
     * @param workflowDefinitionJobConfig workflow definition job config
     * @param workflowCase workflow case
     * @param jobTrace predefined job trace
     * @param iteration iteration number
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            WorkflowDefinitionJobConfig workflowDefinitionJobConfig,
            WorkflowCase workflowCase,
            OperationsJobTrace jobTrace,
            JobGraph predecessors,
            int iteration) {
        this(jobName,
                agentSelector,
                delegate,
                new Handle(workflowDefinitionJobConfig),
                new Handle(workflowCase),
                jobTrace,
                predecessors);

        this.workflowCase = workflowCase;
        this.workflowDefinitionJobConfig = workflowDefinitionJobConfig;
        this.iteration = iteration;
    }


    /**
     * Constructor with a predefined JobTrace.
     * @param jobName job name
     * @param workflowDefinitionJobConfigHandle workflow definition job config's Handle
     * @param workflowCaseHandle workflow case's Handle
     * @param jobTrace predefined job trace
     * @param iteration iteration number
     */
    public OperationsJobRequest(
            String jobName,
            AgentSelector agentSelector,
            JobDelegate delegate,
            Handle workflowDefinitionJobConfigHandle,
            Handle workflowCaseHandle,
            OperationsJobTrace jobTrace,
            JobGraph predecessors,
            int iteration) {
        super(jobName, delegate, agentSelector, predecessors);
        this.workflowDefinitionJobConfigHandle = workflowDefinitionJobConfigHandle;
        this.workflowCaseHandle = workflowCaseHandle;
        this.jobTrace = jobTrace;
        this.iteration = iteration;
    }


    /**
     * @see com.torrotix.anthill3.services.jobs.JobRequest#createJobTrace(com.torrotix.anthill3.domain.agent.Agent)
     */
    @Override
    protected JobTrace createJobTrace(Agent agent) {
        // The trace is built once and then reused. A trace supplied at construction is returned
        // unchanged, so it gets no name and no property copy here.
        if (jobTrace == null) {
            // create a JobTrace if one has not been supplied
            jobTrace = new OperationsJobTrace(this, agent);
            // For a request built from Handles, or one that was deserialized, the job config is
            // read through its Handle.
            jobTrace.setName(getWorkflowDefinitionJobConfig().getName());

            // copy properties to the new trace
            for (String propertyName : getPropertyNames()) {
                // The trace constructor has already copied these same request properties, so this
                // pass writes the same values again.
                String propertyValue = getProperty(propertyName);
                jobTrace.setProperty(propertyName, propertyValue);
            }
        }
        return jobTrace;
    }


    /**
     * @see com.torrotix.anthill3.services.jobs.JobRequest#getJobTrace()
     */
    @Override
    public JobTrace getJobTrace() {
        // Returns null until createJobTrace has run, unless a trace was passed in at construction.
        return this.jobTrace;
    }


    /**
     * @return a Handle to the Workflow Case
     */
    public Handle getWorkflowCaseHandle() {
        return this.workflowCaseHandle;
    }


    /**
     * @return the WorkflowCase object
     */
    public WorkflowCase getWorkflowCase() {
        // Read through the Handle when the request was built from Handles or has been
        // deserialized.
        if (this.workflowCase == null && this.workflowCaseHandle != null) {
            return (WorkflowCase) this.workflowCaseHandle.dereference();
        }
        return this.workflowCase;
    }

    /**
     * @return the Handle to WorkflowDefinitionJobConfig
     */
    public Handle getWorkflowDefinitionJobConfigHandle() {
        return this.workflowDefinitionJobConfigHandle;
    }


    /**
     * @return WorkflowDefinitionJobConfig
     */
    public WorkflowDefinitionJobConfig getWorkflowDefinitionJobConfig() {
        // Read through the Handle when the request was built from Handles or has been
        // deserialized.
        if (this.workflowDefinitionJobConfig == null && this.workflowDefinitionJobConfigHandle != null) {
            return (WorkflowDefinitionJobConfig) this.workflowDefinitionJobConfigHandle.dereference();
        }
        return this.workflowDefinitionJobConfig;
    }


    /**
     * @return Iteration
     */
    public int getIteration() {
        // This is 0 when no iteration was given. OperationsJobTrace treats only values above 0 as
        // an iterated job.
        return this.iteration;
    }


    /**
     * False unless setLockForWorkflow was called. Nothing in this class reads it.
     */
    public boolean isLockForWorkflow() {
        return lockForWorkflow;
    }


    public void setLockForWorkflow(boolean lockForWorkflow) {
        this.lockForWorkflow = lockForWorkflow;
    }
}
