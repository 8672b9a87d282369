/*
 * Describes a TeamTrack add-comments step config as a list of name/value pairs. It adds the
 * integration's title to the pairs the parent descriptor produces.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

import java.util.List;

public class TeamTrackAddCommentsIntegrationStepConfigDescriptor
    extends AddCommentsIntegrationStepConfigDescriptor {

    public TeamTrackAddCommentsIntegrationStepConfigDescriptor(
        TeamTrackAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        
        // The cast requires the stepConfig field to hold a TeamTrack add-comments config. Any
        // other type throws ClassCastException.
        TeamTrackAddCommentsIntegrationStepConfig addCommentsIntegrationStepConfig =
            (TeamTrackAddCommentsIntegrationStepConfig) this.stepConfig;
        TeamTrackAddCommentsIntegration addCommentsIntegration = (TeamTrackAddCommentsIntegration)addCommentsIntegrationStepConfig.getIntegration();
        
        nameValuePairList.add(new NameValuePair("Title", addCommentsIntegration.getTitle()));
        
        // Title is added before the parent call, so it comes before any pairs the parent appends.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
