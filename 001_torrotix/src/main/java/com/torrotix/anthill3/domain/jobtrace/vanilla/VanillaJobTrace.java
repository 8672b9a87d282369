/*
 * Records a job run for a vanilla job request. It keeps handles to the project and the requester
 * next to the build profile and agent handles held by JobTrace. The request constructor copies the
 * request's handles, requester type and name. Project lookups prefer the stored project handle and
 * fall back to the build profile's project. Loading is routed through the VanillaJobTraceFactory
 * singleton.
 */
package com.torrotix.anthill3.domain.jobtrace.vanilla;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;

public class VanillaJobTrace extends JobTrace {

    /**
     * UID
     */
    private static final long serialVersionUID = -521665629925775737L;
    
    protected Handle projectHandle = null;
    protected Handle requesterHandle = null;
    protected RequestSourceEnum requesterType = null;
    
    /**
     * Constructor
     */
    public VanillaJobTrace(boolean isNew) {
        super(isNew);
    }
    
    public VanillaJobTrace(VanillaJobRequest request, Agent agent) {
        // The profile handle is null when the request was built from a Project rather than a
        // BuildProfile.
        super(request.getBuildProfileHandle(), Handle.valueOf(agent));
        this.requesterHandle = request.getRequesterHandle();
        this.requesterType = request.getRequesterType();
        this.projectHandle = request.getProjectHandle();
        this.setName(request.getName());
    }
    
    /**
     * Override since we might be constructed from a Project rather than a BuildProfile.
     */
    public Project getProject() {
        Project project = null;
        
        // The project handle is set only when the request came from a Project. Otherwise the
        // project is read from the build profile, and the result is null when neither is present.
        if (projectHandle != null) {
            project = (Project) projectHandle.dereference();
        }
        else if (getBuildProfile() != null) {
            project = getBuildProfile().getProject();
        }
        
        return project;
    }

    public Handle getProjectHandle() {
        if (projectHandle != null) {
            return projectHandle;
        }
        else {
            BuildProfile profile = getBuildProfile();
            if (profile != null) {
                // For profile-based traces, the handle comes from the profile itself rather than
                // from dereferencing the project.
                return profile.getProjectNamedHandle();
            }
            
            return null;
        }
    }

    public Persistent getRequester() {
        // The handle is dereferenced without a check, so a null requester handle throws
        // NullPointerException here. Callers can test getRequesterHandle first.
        return requesterHandle.dereference();
    }
    
    public Handle getRequesterHandle() {
        return requesterHandle;
    }

    public RequestSourceEnum getRequesterType() {
        return requesterType;
    }
    
    /**
     * Class name and id.
     */
    public String toString() {
        String s = getClass().getName() + " [" + getId() + "]";
        return s;
    }
    /**
     * 
     * @see com.torrotix.anthill3.domain.jobtrace.JobTrace#getJobTraceFactory()
     */
    @Override
    protected JobTraceFactory getJobTraceFactory() {
        // Ties this trace type to the shared factory instance.
        return VanillaJobTraceFactory.getInstance();
    }
}
