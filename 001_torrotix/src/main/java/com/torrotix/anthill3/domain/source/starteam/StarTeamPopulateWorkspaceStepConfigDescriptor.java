/*
 * Summarises a StarTeam populate-workspace step as name/value pairs, putting a "Cleanup" entry
 * before the base descriptor's pairs when the config's clean-workspace flag is set.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class StarTeamPopulateWorkspaceStepConfigDescriptor extends PopulateWorkspaceStepConfigDescriptor {
    public StarTeamPopulateWorkspaceStepConfigDescriptor(StarTeamPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        StarTeamPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (StarTeamPopulateWorkspaceStepConfig)stepConfig;
        // With the flag off nothing is added here, so the "Cleanup" value, when present, is always
        // "true".
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(
                new NameValuePair("Cleanup", String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }

        super.addStepNameValuePairs(nameValuePairList);
    }
}
