package com.torrotix.anthill3.step;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.EnvironmentLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.agent.AgentRemoteControl;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.command.CommandException;
import com.torrotix.devilfish.services.var.VarService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Base class for Workflow Steps.
 * Used to encapsulate a sequence command.
 * 
 * Extensions of this class must perform all of their work in the perform method.
 *  
 */
public abstract class Step {
    /*
     *  Required Methods 
     */
    
    /**
     * The work to be performed for this step.
     * @throws CommandException if the step fails
     */
    public abstract void perform() throws CommandException;
    
    /**
     * Abort the step.
     */
    public final void abort() {
        // Final so that abort always goes through this entry point. Subclasses override abort0,
        // which does nothing by default.
        abort0();
    }

    
    protected void abort0() {
    }
    
    
    /**
     * Set the agent where the command will be run. 
     * @param agent 
     */
    public final void setAgent(Agent agent) {
        // Only a handle is kept. The Agent is re-read through it on every getAgent call.
        agentHandle = Handle.valueOf(agent);
    }
    
    /**
     * @return the agent assigned to the command .
     */
    public Agent getAgent() {
        // Returns null until setAgent has been called.
        return (agentHandle == null ? null : (Agent) agentHandle.dereference());
    }
    
    /**
     * Sets the StepTrace for this Step. This allows the Step to record specific step 
     * information, such as job results, to the datastore.
     * 
     * @param stepTrace the new stepTrace for this Step
     */
    public void setStepTrace(StepTrace stepTrace) {
        this.stepTrace = stepTrace;
    }
    
    /**
     * @return the StepTrace associated with this Step
     */
    public StepTrace getStepTrace() {
        return stepTrace;
    }

    /**
     * @param agent the agent for which the stub is to be built
     */
    protected AgentRemoteControl getRemote(Agent agent) {
        // Builds a new stub on every call. Subclasses may override this to supply another stub.
        return new AgentRemoteControl(agent);
    }

    private StepTrace stepTrace = null; 
    private StepExecutor executor = null;
    private Job job = null; 
    private Handle agentHandle;
    /**
     * Sequence and timeout stay 0, and failures are not ignored, until the setters are called.
     */
    private int sequence = 0;
    private long timeout = 0;
    private boolean ignoreMyFailures = false;
    private PostProcessScript postProcessScript = null;

    public void setExecutor(StepExecutor executor) {
        this.executor = executor;
    }
    public StepExecutor getExecutor() {
        return executor;
    }    
    
    public void setJob(Job job) {
        this.job = job;
    }
    public Job getJob() {
        return job;
    }    
    
    public int getSequence() {
        return sequence;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    
    /**
     * @return the timeout for the step.
     */
    public long getTimeout() {
        return timeout;
    }
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    /**
     * Whether failures of this step are to be ignored.
     */
    public boolean isIgnoreMyFailures() {
        return ignoreMyFailures;
    }
    public void setIgnoreMyFailures(boolean ignoreMyFailures) {
        this.ignoreMyFailures = ignoreMyFailures;
    }
    
    public void setPostProcessScript(PostProcessScript postProcessScript) {
        this.postProcessScript = postProcessScript;
    }
    public PostProcessScript getPostProcessScript() {
        return this.postProcessScript;
    }
    
    /**
     * Fetch the server settings for the current anthill server.
     * @return the settings
     * @throws PersistenceException if the settings cannot be restored
     */
    protected ServerSettings getServerSettings() throws PersistenceException {
        // Restores the settings on every call, and nothing is cached here.
        return ServerSettingsFactory.getInstance().restore();
    }
    
    protected VarService getVarService() {
        return VarService.getInstance();
    }
    
    protected PublishPathHelper getPublishPathHelper() {
        return PublishPathHelper.getInstance();
    }
    
    /**
     * Resolve a string using information from the Workflow context
     */
    protected String resolve(String text) {
        String result = null;
        
        // Resolution depends on the current workflow context, not on any state held by this Step.
        result = ParameterResolver.resolve(text);
        
        return result;
    }
    
    /**
     * Resolve a string using information from the Workflow context
     */
    protected String resolveToNull(String text) {
        String result = null;
        
        result = ParameterResolver.resolveToNull(text);
        
        return result;
    }
    
    /**
     * Returns a set of the secure property values
     * @return Set<String> of the secure property values
     */
    protected Set<String> getSecurePropertyValues() {
        Set<String> result = null;
        
        result = ParameterResolver.getSecurePropertyValues();
        
        return result;
    }
    
    protected ServerGroup getCurrentEnvironment() {
        ServerGroup result = null;
        
        // This and the following getters ask the lookup helpers for the current context every
        // time, and the Step stores none of these values.
        result = EnvironmentLookup.getCurrent();
        
        return result;
    }

    protected BuildLife getCurrentBuildLife() {
        BuildLife result = null;
        result = BuildLifeLookup.getCurrent();
        return result;
    }
    
    protected Workflow getCurrentWorkflow() {
        Workflow result = null;
        result = WorkflowLookup.getCurrent();
        return result;
    }
    
    protected BuildRequest getCurrentCaseBuildRequest() {
        BuildRequest result = null;
        // Throws NullPointerException when there is no current workflow case.
        result = getCurrentWorkflowCase().getRequest();
        return result;
    }
    
    protected WorkflowCase getCurrentWorkflowCase() {
        WorkflowCase result = null;
        result = WorkflowLookup.getCurrentCase();
        return result;
    }
    
    protected Project getCurrentProject() {
        Project result = null;
        result = ProjectLookup.getCurrent();
        return result;
    }
    
    protected URL getFileSubmissionUrl() throws PersistenceException, MalformedURLException {
        ServerSettings serverSettings = getServerSettings();
        // A null agent external URL fails here with NullPointerException.
        StringBuilder externalUrl = new StringBuilder(serverSettings.getAgentExternalUrl());
        // Base "X" and base "X/" both produce "X/filetransfer/report", so the slash is never
        // doubled.
        if (!externalUrl.toString().endsWith("/")) {
            externalUrl.append("/");
        }
        externalUrl.append("filetransfer/report");
        // Throws MalformedURLException when the configured URL lacks a known protocol.
        return new URL(externalUrl.toString());
    }
}
