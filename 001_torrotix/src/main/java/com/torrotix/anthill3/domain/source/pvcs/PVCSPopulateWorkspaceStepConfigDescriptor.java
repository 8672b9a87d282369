/*
 * Builds the name/value summary of a PVCS populate-workspace step, putting a "Cleanup" entry ahead
 * of the pairs the base descriptor supplies.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class PVCSPopulateWorkspaceStepConfigDescriptor extends PopulateWorkspaceStepConfigDescriptor {
    public PVCSPopulateWorkspaceStepConfigDescriptor(PVCSPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    /**
     * The pair is added only when cleanup is on, so its value is always "true". With cleanup off,
     * the list holds just the base pairs.
     */
    protected void addStepNameValuePairs(List nameValuePairList) {
        PVCSPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (PVCSPopulateWorkspaceStepConfig)stepConfig;
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(
                new NameValuePair("Cleanup", String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }

        super.addStepNameValuePairs(nameValuePairList);
    }
}
