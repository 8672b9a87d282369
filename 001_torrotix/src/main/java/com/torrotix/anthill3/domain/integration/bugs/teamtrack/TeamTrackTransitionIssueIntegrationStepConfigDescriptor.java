/*
 * Supplies display name/value pairs describing a TeamTrack transition step configuration, adding
 * the transition name ahead of the pairs contributed by the resolve-issue superclass descriptor.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class TeamTrackTransitionIssueIntegrationStepConfigDescriptor
       extends ResolveIssueIntegrationStepConfigDescriptor {

    public TeamTrackTransitionIssueIntegrationStepConfigDescriptor(
            TeamTrackTransitionIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }

    /**
     * @see com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    protected void addStepNameValuePairs(List nameValuePairList) {
        TeamTrackTransitionIssueIntegrationStepConfig transitionIssueIntegrationStepConfig =
            (TeamTrackTransitionIssueIntegrationStepConfig) stepConfig;
        TeamTrackTransitionIssueIntegration transitionIssueIntegration =
            (TeamTrackTransitionIssueIntegration) transitionIssueIntegrationStepConfig
                .getIntegration();

        // Adding this pair before the superclass call puts "Transition Name" first in the list.
        // The options are not listed, and a null transition name is passed as the pair's value as
        // it is.
        nameValuePairList.add(new NameValuePair("Transition Name", transitionIssueIntegration.getTransitionName()));
        super.addStepNameValuePairs(nameValuePairList);
    }

}
