/*
 * Stores the settings of one job inside a workflow definition. It links the definition to a job
 * config and adds that job's iteration plan, precondition script, agent filter, work-dir choice
 * and flags. Each linked persistent object is kept as a transient reference plus a Handle. Getters
 * dereference the handle only when the reference is null, as it is after deserialization. Setters
 * compare the old and new values or handles and call setDirty only on a change, and setDirty first
 * checks write permission on the owning definition. The setters keep the work-dir choices
 * exclusive of one another: an explicit script, the parent's work dir, or the source work-dir
 * script. Turning agentless on clears the agent filter, the work-dir settings and the workflow
 * lock.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;

public class WorkflowDefinitionJobConfig extends AbstractPersistent {

    /**
     * Needed for serialization 
     */
    private static final long serialVersionUID = -917598356200237L;
    
    // the workflow definition this is attached to
    protected transient WorkflowDefinition workflowDefinition;
    /**
     * The Handle is the persisted link. The transient reference above is only a cache, rebuilt
     * from the Handle on demand.
     */
    protected Handle workflowDefinitionHandle;
    
    // the job config its based on
    protected transient JobConfig jobConfig;
    protected Handle jobConfigHandle;
    
    // extended information about how it fits with the dependency graph
    protected JobIterationPlan iterationPlan;
    protected transient JobPreConditionScript preconditionScript;
    protected Handle preconditionScriptHandle;
    protected AgentFilter agentFilter;
    protected transient WorkDirScript workDirScript;
    protected Handle workDirScriptHandle;
    protected boolean parentWorkDir;
    protected boolean sourceWorkDir;
    protected boolean lockForWorkflow;
    protected boolean inactive;
    protected boolean agentless;
    protected boolean useParentAgent;

    /**
     * Constructor
     */
    public WorkflowDefinitionJobConfig() {
        super();
    }
    
    /**
     * Constructor
     */
    protected WorkflowDefinitionJobConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Makes a shallow copy. References such as iterationPlan and agentFilter end up shared with
     * the source, not duplicated.
     */
    public WorkflowDefinitionJobConfig(WorkflowDefinitionJobConfig copyFrom) {
        // Calls getJobConfig first, so the source's job config is loaded from its handle and
        // checked for read access before it is copied.
        copyFrom.jobConfig = copyFrom.getJobConfig();
        this.workflowDefinition = copyFrom.workflowDefinition;
        this.workflowDefinitionHandle = copyFrom.workflowDefinitionHandle;
        this.jobConfig = copyFrom.jobConfig;
        this.jobConfigHandle = copyFrom.jobConfigHandle;
        this.iterationPlan = copyFrom.iterationPlan;
        this.preconditionScript = copyFrom.preconditionScript;
        this.preconditionScriptHandle = copyFrom.preconditionScriptHandle;
        this.agentFilter = copyFrom.agentFilter;
        this.workDirScript = copyFrom.workDirScript;
        this.workDirScriptHandle = copyFrom.workDirScriptHandle;
        this.parentWorkDir = copyFrom.parentWorkDir;
        this.sourceWorkDir = copyFrom.sourceWorkDir;
        this.lockForWorkflow = copyFrom.lockForWorkflow;
        this.inactive = copyFrom.inactive;
        this.agentless = copyFrom.agentless;
        this.useParentAgent = copyFrom.useParentAgent;
    }
    
    /**
     * @return the workflow definition
     */
    public WorkflowDefinition getWorkflowDefinition() {
        // Lazily resolves the handle only when no reference is cached. With no handle set, this
        // returns null.
        if (workflowDefinition == null && workflowDefinitionHandle != null) {
            workflowDefinition = (WorkflowDefinition)workflowDefinitionHandle.dereference();
        }
        
        return workflowDefinition;
    }
    
    /**
     * @return the workflow definition handle
     */
    public Handle getWorkflowDefinitionHandle() {
        return workflowDefinitionHandle;
    }

    /**
     * Set the workflow definition this is attached to
     * 
     * @param workflowDefinition
     */
    public void setWorkflowDefinition(WorkflowDefinition workflowDefinition) {
        Handle workflowDefinitionHandle = Handle.valueOf(workflowDefinition);
        // Handles are compared instead of objects, so setting an equal definition does not mark
        // this object dirty. Because setDirty runs before the fields are assigned, its permission
        // check sees the previously attached definition.
        if (!ObjectUtil.isEqual(this.workflowDefinitionHandle, workflowDefinitionHandle)) {
            setDirty();
            this.workflowDefinition = workflowDefinition;
            this.workflowDefinitionHandle = workflowDefinitionHandle;
        }
    }
    
    @Override
    public String getName() {
        initJobConfig();
        // Returns null when no job config is set. Unlike getJobConfig, this path makes no
        // read-access assertion.
        return jobConfig != null ? jobConfig.getName() : null;
    }

    public boolean isAllowedToRead() {
        initJobConfig();
        // Gives false when no job config is set, instead of failing.
        return jobConfig != null && JobConfig.hasRead(jobConfig);
    }
    
    /**
     * @return the job config
     */
    public JobConfig getJobConfig() {
        initJobConfig();
        // The read-access assertion runs on every call, even when the job config is already
        // cached.
        JobConfig.assertRead(jobConfig);
        return jobConfig;
    }

    private void initJobConfig() {
        if (jobConfig == null && jobConfigHandle != null) {
            jobConfig = (JobConfig)jobConfigHandle.dereference();
        }
    }

    /**
     * @return the job config handle
     */
    public Handle getJobConfigHandle() {
        return jobConfigHandle;
    }

    /**
     * Set the job config that this is based on
     * 
     * @param jobConfig
     */
    public void setJobConfig(JobConfig jobConfig) {
        // Read access to the new job config is asserted before anything is compared or changed.
        JobConfig.assertRead(jobConfig);
        
        Handle jobConfigHandle = Handle.valueOf(jobConfig);
        if (!ObjectUtil.isEqual(this.jobConfigHandle, jobConfigHandle)) {
            setDirty();
            this.jobConfig = jobConfig;
            this.jobConfigHandle = jobConfigHandle;
        }
    }
    
    public JobIterationPlan getJobIterationPlan() {
        return iterationPlan;
    }
    
    public void setJobIterationPlan(JobIterationPlan plan) {
        // Unlike the other setters, this one marks the object dirty without comparing the new plan
        // with the old one.
        setDirty();
        iterationPlan = plan;
    }
    
    public JobPreConditionScript getJobPreConditionScript() {
        if (preconditionScript == null && preconditionScriptHandle != null) {
            preconditionScript = (JobPreConditionScript)preconditionScriptHandle.dereference();
        }
        return preconditionScript;
    }
    
    public Handle getJobPreConditionScriptHandle() {
        return preconditionScriptHandle;
    }
    
    public void setJobPreConditionScript(JobPreConditionScript preconditionScript) {
        Handle preconditionScriptHandle = Handle.valueOf(preconditionScript);
        if (!ObjectUtil.isEqual(this.preconditionScriptHandle, preconditionScriptHandle)) {
            setDirty();
            this.preconditionScript = preconditionScript;
            this.preconditionScriptHandle = preconditionScriptHandle;
        }
    }
    
    public AgentFilter getJobAgentFilter() {
        return agentFilter;
    }
    
    public void setJobAgentFilter(AgentFilter agentFilter) {
        if (!ObjectUtil.isEqual(this.agentFilter, agentFilter)) {
            setDirty();
            this.agentFilter = agentFilter;
        }
        
        // Any non-null filter forces agentless to false, even when the filter itself did not
        // change.
        if (agentFilter != null) {
            setAgentless(false);
        }
    }
    
    public boolean isAgentless() {
        return agentless;
    }
    
    public void setAgentless(boolean agentless) {
        if (this.agentless != agentless) {
            this.agentless = agentless;
            setDirty();
            
            // Only the switch to agentless clears these settings; switching back to false restores
            // none of them. The agent filter is cleared directly, while the other setters mark
            // this object dirty only if their value actually changes.
            if (agentless) {
                this.agentFilter = null;
                setJobWorkDirScript(null);
                setJobLockForWorkflow(false);
                setJobUsingParentWorkDir(false);
                setJobUsingSourceWorkDirScript(false);
            }
        }
    }
    
    public WorkDirScript getJobWorkDirScript() {
        if (workDirScript == null && workDirScriptHandle != null) {
            workDirScript = (WorkDirScript)workDirScriptHandle.dereference();
        }
        return workDirScript;
    }
    
    public void setJobWorkDirScript(WorkDirScript script) {
        Handle h = Handle.valueOf(script);
        if (!ObjectUtil.isEqual(this.workDirScriptHandle, h)) {
            setDirty();
            
            // A non-null script turns off the source and parent work-dir flags, so only one
            // work-dir choice is in effect. A null script leaves those flags as they are.
            if (h != null) {
                sourceWorkDir = false;
                parentWorkDir = false;
            }
            
            this.workDirScriptHandle = h;
            this.workDirScript = script;
        }
    }
    
    /**
     * @return true if this job is using a project source specified work dir script
     */
    public boolean isJobUsingSourceWorkDirScript() {
        return sourceWorkDir;
    }
    
    public void setJobUsingSourceWorkDirScript(boolean useSourceWorkDirScript) {
        if (sourceWorkDir != useSourceWorkDirScript) {
            setDirty();
            
            // Choosing the source work-dir script removes any explicit script and the parent
            // work-dir flag.
            if (useSourceWorkDirScript) {
                this.workDirScriptHandle = null;
                this.workDirScript = null;
                this.parentWorkDir = false;
            }
            
            this.sourceWorkDir = useSourceWorkDirScript;
        }
    }
    
    /**
     * @return true if this job is using the parent agent
     */
    public boolean isJobUsingParentAgent() {
        return useParentAgent;
    }
    
    public void setJobUsingParentAgent(boolean useParentAgent) {
        if (this.useParentAgent != useParentAgent) {
            setDirty();

            this.useParentAgent = useParentAgent;
        }
    }
    
    /**
     * @return true if this job is using the parent work dir
     */
    public boolean isJobUsingParentWorkDir() {
        return parentWorkDir;
    }
    
    public void setJobUsingParentWorkDir(boolean useParentWorkDir) {
        if (parentWorkDir != useParentWorkDir) {
            setDirty();
            
            // Choosing the parent work dir removes any explicit script and the source work-dir
            // flag.
            if (useParentWorkDir) {
                this.workDirScriptHandle = null;
                this.workDirScript = null;
                this.sourceWorkDir = false;
            }
            
            this.parentWorkDir = useParentWorkDir;
        }
    }
    
    /**
     * @return true if this job is locking the agent for the workflow
     */
    public boolean isJobLockForWorkflow() {
        return lockForWorkflow;
    }
    
    public void setJobLockForWorkflow(boolean lockForWorkflow) {
        if (this.lockForWorkflow != lockForWorkflow) {
            setDirty();
            this.lockForWorkflow = lockForWorkflow;
        }
    }
    
    /**
     * @return true if this job should be inactive
     */
    public boolean isInactive() {
        return inactive;
    }
    
    public void setInactive(boolean inactive) {
        if (this.inactive != inactive) {
            setDirty();
            this.inactive = inactive;
        }
    }
    
    @Override
    public void store() {
        // A loaded or assigned job config that has never been stored is stored before this object.
        // A job config known only by its handle is not loaded here.
        if (jobConfig != null && jobConfig.isNew()) {
            jobConfig.store();
        }
        
        super.store();
    }

    @Override
    public void setDirty() {
        // The write-permission check on the owning definition runs before the object is marked
        // dirty. getWorkflowDefinition may dereference the handle to get that definition, and the
        // check receives null if none is attached.
        WorkflowDefinition.assertWritePermission(getWorkflowDefinition());
        super.setDirty();
    }
}
