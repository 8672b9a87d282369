/*
 * Event raised with a WorkflowCase as its source, exposing the build profile of that case's build
 * life.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.profile.BuildProfile;

public class WorkflowEndEvent extends WorkflowEvent {

    // Constants //////////////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 3411837738344361575L;

    
    /**
     * Constructor
     */
    public WorkflowEndEvent(WorkflowCase source) {
        super(source);
    }
    
    public BuildProfile getBuildProfile() {
        BuildLife buildLife = getSource().getBuildLife();
        // A case without a build life yields null instead of a profile.
        if (buildLife != null) {
            BuildProfile buildProfile = buildLife.getProfile();
            return buildProfile;
        }
        return null;
    }
}
