/*
 * Builds vanilla job requests that pass null for both the agent selector and the existing job
 * trace. As a result, the parent's createJobTrace always builds a fresh trace the first time it is
 * called.
 */
package com.torrotix.anthill3.domain.jobtrace.vanilla;

import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.services.jobs.JobDelegate;

/**
 * Request for a VanillaJob that is created without an AgentSelector or an existing job trace.
 */
public class NonAgentVanillaJobRequest extends VanillaJobRequest {
    
    private static final long serialVersionUID = 1L;

    public NonAgentVanillaJobRequest(String name, Project project, RequestSourceEnum requesterType, Persistent requester,
            JobDelegate delegate) {
        // In the project form, the parent stores only a project handle and leaves the build
        // profile handle null. It applies no null checks.
        super(name, project, requesterType, requester, delegate, null, null);
    }
    

    public NonAgentVanillaJobRequest(String name, BuildProfile buildProfile, RequestSourceEnum requesterType, Persistent requester,
            JobDelegate delegate) {
        // In the profile form, the parent rejects a null profile or requester through
        // Validate.notNull before it stores their handles.
        super(name, buildProfile, requesterType, requester, delegate, null, null);
    }


}
