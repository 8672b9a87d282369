/*
 * Adds a "Cleanup" entry to the name/value pairs that describe a Dimensions populate-workspace
 * step, then appends the parent's pairs. The entry appears only when cleanWorkspace is true.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

/**
 * DimensionsPopulateWorkspaceStepConfigDescriptor
 */
public class DimensionsPopulateWorkspaceStepConfigDescriptor
        extends PopulateWorkspaceStepConfigDescriptor {
    public DimensionsPopulateWorkspaceStepConfigDescriptor(DimensionsPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast relies on the constructor, which accepts only a
        // DimensionsPopulateWorkspaceStepConfig, to have stored that type in stepConfig.
        DimensionsPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (DimensionsPopulateWorkspaceStepConfig) stepConfig;

        // When the flag is false no pair is added, so a present Cleanup entry always carries the
        // value "true".
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(new NameValuePair("Cleanup",
                    String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }

        // The parent's pairs are added after Cleanup, so Cleanup comes first in the list.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
