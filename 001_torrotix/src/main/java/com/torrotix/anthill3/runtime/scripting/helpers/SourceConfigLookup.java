package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;

/**
 *  A script helper that provides accessor methods for Source Configs that might be present in the 
 *  scope.
 */
public final class SourceConfigLookup {
    /**
     * Gets the current workflow's SourceConfig (if any).
     *
     * @return the current workflow's SourceConfig (or null if no Source Config exists for this resource)
     **/
    public static SourceConfig getCurrent() {
        // Precedence is the workflow's build profile, then the current build life's profile, then
        // the current build request's profile. Returns null when none of these yields a
        // SourceConfig.
        SourceConfig result = null;
        
        Workflow workflow = WorkflowLookup.getCurrent();
        
        if (workflow != null) {
            if (workflow.getBuildProfile() != null) {
                // The Build Profile is not null, so prefer its SourceConfig.
                result = workflow.getBuildProfile().getSourceConfig();
            }
            else {
                // The Build Profile is null, pop up the hierarchy to a Build Life
                // and potentially derive the SourceConfig to use from there.
                BuildLife buildLife = BuildLifeLookup.getCurrent();

                if (buildLife != null) {
                    // Used only when the current workflow has no build profile.
                    result = buildLife.getProfile().getSourceConfig();
                }
            }
        }
        
        // Check the Build Request (if any).
        if (result == null) {
            // Also reached when an earlier profile was found but had no SourceConfig.
            BuildRequest br = BuildRequestLookup.getCurrent();
            
            if (br != null) {
                BuildProfile bp = br.getBuildProfile();
                
                if (bp != null) {
                    result = bp.getSourceConfig();
                }
            }
        }
        
        return result;
    }
}
