/*
 * Descriptor for SVN populate-workspace configs. It adds a Cleanup entry to the listed name/value
 * pairs when clean-workspace is on.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

/**
 * NAV for SvnPopulateWorkspace
 */
public class SvnPopulateWorkspaceStepConfigDescriptor extends PopulateWorkspaceStepConfigDescriptor {

    public SvnPopulateWorkspaceStepConfigDescriptor(SvnPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        SvnPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (SvnPopulateWorkspaceStepConfig) stepConfig;

        // Only a true flag produces an entry, so its value is always "true". The entry is added
        // ahead of the parent's pairs.
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(new NameValuePair("Cleanup", String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }

        super.addStepNameValuePairs(nameValuePairList);
    }
}
