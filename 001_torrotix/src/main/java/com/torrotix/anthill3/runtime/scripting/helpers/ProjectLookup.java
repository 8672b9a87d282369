package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

/**
 * The ProjectLookup class lets us retrieve the current Project.
 *
 */
public final class ProjectLookup {
    
    /**
     * Gets the current Project that this BuildLife is associated with.
     * 
     * @return The current Project or null, if not current Project.
     */
    public static Project getCurrent() {
        Project result = null;
        
        // The LookupContext's project wins; the build life and job trace are consulted only when
        // it gives none.
        LookupContext context = LookupContext.getCurrent();
        if (context != null) {
            result = context.getProject();
        }
        
        if (result == null) {
            BuildLife life = BuildLifeLookup.getCurrent();
            if (life != null) {
                BuildProfile buildProfile = life.getProfile();
                if (buildProfile != null) {
                    result = buildProfile.getProject();
                }
            }
            else {
                // Used only when there is no current BuildLife; a BuildLife without a profile
                // gives null without falling back to the job trace.
                JobTrace jobTrace = JobTraceLookup.getCurrent();
                if (jobTrace != null) {
                    result = jobTrace.getProject();
                }
            }
        }
        
        return result;
    }
    
    private ProjectLookup() {
        // empty
    }
}
