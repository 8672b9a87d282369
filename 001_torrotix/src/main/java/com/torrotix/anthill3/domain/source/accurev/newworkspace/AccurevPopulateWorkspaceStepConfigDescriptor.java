/*
 * Describes an Accurev populate-workspace step config as display name/value pairs. It adds the
 * overwrite-on-update flag to the pairs the parent descriptor already produces.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

public class AccurevPopulateWorkspaceStepConfigDescriptor extends PopulateWorkspaceStepConfigDescriptor {

    
    public AccurevPopulateWorkspaceStepConfigDescriptor(AccurevPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }
    
    
    protected void addStepNameValuePairs(List nameValuePairList) {
        AccurevPopulateWorkspaceStepConfig populateWorkspaceStepConfig = 
            (AccurevPopulateWorkspaceStepConfig) stepConfig;
        
        // The parent's pairs are added first, so the overwrite flag, rendered as "true" or
        // "false", always ends the list.
        super.addStepNameValuePairs(nameValuePairList);
        nameValuePairList.add(new NameValuePair("Overwrite on Update", 
                String.valueOf(populateWorkspaceStepConfig.isOverwriteOnUpdate())));
    }
}
