/*
 * Describes a Synergy populate-workspace config as name-value pairs. It puts the Synergy cleanup
 * flag ahead of the pairs produced by the parent descriptor.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class SynergyPopulateWorkspaceStepConfigDescriptor 
    extends PopulateWorkspaceStepConfigDescriptor {

    /**
     * Constructor
     */
    public SynergyPopulateWorkspaceStepConfigDescriptor(SynergyPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
	    // The cast holds because the only constructor takes a SynergyPopulateWorkspaceStepConfig.
	    SynergyPopulateWorkspaceStepConfig populateWorkspaceStepConfig = (SynergyPopulateWorkspaceStepConfig) stepConfig;

	    // The pair appears only when cleanup is on, and then always reads Cleanup=true. A false
	    // flag adds nothing, so its absence means no cleanup.
	    if (populateWorkspaceStepConfig.getCleanWorkspace()) {
	        nameValuePairList.add(
	                new NameValuePair("Cleanup", String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
	    }

	    super.addStepNameValuePairs(nameValuePairList);
    }
}
