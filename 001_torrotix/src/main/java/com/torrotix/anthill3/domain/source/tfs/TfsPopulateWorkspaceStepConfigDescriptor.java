/*
 * Builds the name/value pairs that describe a TFS populate-workspace step. The flag entry is
 * placed ahead of the pairs from the base descriptor.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class TfsPopulateWorkspaceStepConfigDescriptor extends
        PopulateWorkspaceStepConfigDescriptor {
    
    public TfsPopulateWorkspaceStepConfigDescriptor(
            TfsPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
    	// The cast assumes the config passed to the constructor is the TFS type, which the
    	// constructor's parameter type guarantees.
    	TfsPopulateWorkspaceStepConfig populateWorkspaceStepConfig = 
    	    (TfsPopulateWorkspaceStepConfig) stepConfig;
    	
    	// A pair is added only when the flag is true, so the list shows "Cleanup" = "true" or
    	// nothing at all, never "false".
    	if (populateWorkspaceStepConfig.getCleanWorkspace()) {
    	    nameValuePairList.add(new NameValuePair("Cleanup", 
                String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace())));
    	}

        super.addStepNameValuePairs(nameValuePairList);
    }
}
