package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

/**
 * Adds a Cleanup entry to the inherited name-value summary of a Vault populate-workspace config
 * and otherwise relies on PopulateWorkspaceStepConfigDescriptor.
 */
public class VaultPopulateWorkspaceStepConfigDescriptor
    extends PopulateWorkspaceStepConfigDescriptor
{

    public VaultPopulateWorkspaceStepConfigDescriptor(VaultPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        VaultPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (VaultPopulateWorkspaceStepConfig) stepConfig;

        // The Cleanup pair, with value true, is listed only when the flag is set, and it comes
        // before the pairs the superclass adds.
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(new NameValuePair("Cleanup", String
                    .valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
        }
        super.addStepNameValuePairs(nameValuePairList);
    }

}
