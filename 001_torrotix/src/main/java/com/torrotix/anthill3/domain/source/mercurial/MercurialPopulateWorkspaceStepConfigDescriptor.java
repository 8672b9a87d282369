/*
 * Describes a Mercurial populate-workspace step config as name/value pairs. It adds a "Cleanup"
 * entry ahead of the pairs from PopulateWorkspaceStepConfigDescriptor, but only when the clean
 * flag is set.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class MercurialPopulateWorkspaceStepConfigDescriptor
    extends PopulateWorkspaceStepConfigDescriptor {
    
    /**
     * Constructor
     */
    public MercurialPopulateWorkspaceStepConfigDescriptor(MercurialPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        MercurialPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (MercurialPopulateWorkspaceStepConfig) stepConfig;
        
        // The pair is added only when cleaning is on, so its value is always "true". A false flag
        // produces no Cleanup entry at all.
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(
                    new NameValuePair(
                            "Cleanup",
                            String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }
        // The parent's pairs follow, so any Cleanup entry is listed first.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
