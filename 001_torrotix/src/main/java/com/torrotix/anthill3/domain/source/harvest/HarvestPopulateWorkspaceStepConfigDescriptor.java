/*
 * Builds the name/value pairs that describe a Harvest populate-workspace step, adding a "Cleanup"
 * entry ahead of the pairs the parent descriptor adds.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class HarvestPopulateWorkspaceStepConfigDescriptor 
    extends PopulateWorkspaceStepConfigDescriptor {
    
    /**
     * Constructor
     */
    public HarvestPopulateWorkspaceStepConfigDescriptor(HarvestPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
     * Extend builder to add clean workspace flag to name value pairs
     * 
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
    	HarvestPopulateWorkspaceStepConfig populateWorkspaceStepConfig = 
    		(HarvestPopulateWorkspaceStepConfig) stepConfig;
    	
        // The pair is added only when the flag is set, so its value is always "true"; a false flag
        // leaves no Cleanup entry.
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
        	String value = String.valueOf(populateWorkspaceStepConfig.getCleanWorkspace());
        	nameValuePairList.add(new NameValuePair("Cleanup", value));
        }
        
        // Calling the parent after the add places the Cleanup pair before the parent's pairs in
        // the list.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
