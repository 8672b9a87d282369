package com.torrotix.anthill3.domain.jobtrace.vanilla;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.services.jobs.AgentSelector;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobRequest;

import org.apache.commons.lang3.Validate;

/**
 * Keeps handles rather than objects for project, profile and requester. Each constructor sets only
 * one of projectHandle or buildProfileHandle and leaves the other null.
 */
public class VanillaJobRequest extends JobRequest {
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = -7965060927388056983L;

    private Handle projectHandle = null;
    private Handle buildProfileHandle = null;
    private Handle requesterHandle = null;
    private RequestSourceEnum requesterType = null;
    private VanillaJobTrace jobTrace = null;
    
    // the name of the job trace is stored in JobRequest.name

    /**
     * Constructor
     *
     * @param name Name of the JobTrace.
     * @param profile BuildProfile associated with this JobRequest.
     * @param requesterType Source of the job request
     * @param requester The thing who requests to run a job
     * @param delegate The delegate for running the job.
     * @param agentSelector provided by the caller helps in agent selection.
     * @param jobTrace existing job trace to use, or null to create one
     */
    public VanillaJobRequest(String name, BuildProfile profile, RequestSourceEnum requesterType, Persistent requester,
            JobDelegate delegate, AgentSelector agentSelector, VanillaJobTrace jobTrace) {
        super(name, delegate, agentSelector, null);
        
        // These checks run before Handle.valueOf is called. The Project constructor below makes no
        // such checks.
        Validate.notNull(profile, "BuildProfile can not be null");
        Validate.notNull(requester, "Job Request requester can not be null");
        
        this.buildProfileHandle = Handle.valueOf(profile);
        this.requesterHandle = Handle.valueOf(requester);
        this.requesterType = requesterType;
        this.jobTrace = jobTrace;
    }
    
    /**
     * Constructor
     * 
     * @param name Name of the JobTrace.
     * @param project Project associated with this JobRequest.
     * @param requesterType Source of the job request
     * @param requester The thing who requests to run a job
     * @param delegate The delegate for running the job.
     * @param agentSelector provided by the caller helps in agent selection.
     * @param jobTrace existing job trace to use, or null to create one
     */
    public VanillaJobRequest(String name, Project project, RequestSourceEnum requesterType, Persistent requester,
            JobDelegate delegate, AgentSelector agentSelector, VanillaJobTrace jobTrace) {
        super(name, delegate, agentSelector, null);
        
        this.projectHandle = Handle.valueOf(project);
        this.requesterHandle = Handle.valueOf(requester);
        this.requesterType = requesterType;
        this.jobTrace = jobTrace;
    }
    
    /**
     * Creates the job trace if none was given, copying this request's properties and the requester's priority
     * (NORMAL unless the requester is a BuildRequest).
     * @param agent the jobagent
     * @return the Job trace
     */
    protected JobTrace createJobTrace(Agent agent) {
        // The trace is built once. Later calls return the same trace and ignore the agent
        // argument. A trace passed to the constructor is returned as is, with no property copying
        // or priority set.
        if (jobTrace == null) {
            jobTrace = new VanillaJobTrace(this, agent);
            
            // Properties are copied at creation time only. Later changes to this request do not
            // reach the trace.
            for (String propertyName : getPropertyNames()) {
                String propertyValue = getProperty(propertyName);
                jobTrace.setProperty(propertyName, propertyValue);
            }
            
            // This uses class equality, not instanceof. A requester whose handle targets a
            // subclass of BuildRequest gets NORMAL priority.
            if (getRequesterHandle() != null && BuildRequest.class.equals(getRequesterHandle().getTargetClass())) {
                BuildRequest request = (BuildRequest) getRequesterHandle().dereference();
                jobTrace.setPriority(request.getPriority());
            }
            else {
                jobTrace.setPriority(WorkflowPriorityEnum.NORMAL);
            }
        }
        
        return jobTrace;
    }
    
    /**
     * Null until createJobTrace runs, unless a trace was passed to the constructor.
     */
    public JobTrace getJobTrace() {
        return jobTrace;
    }
    
    public Handle getRequesterHandle() {
        return requesterHandle;
    }
    
    public Handle getProjectHandle() {
        return projectHandle;
    }
    
    public Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }
    
    public RequestSourceEnum getRequesterType() {
        return requesterType;
    }
}
