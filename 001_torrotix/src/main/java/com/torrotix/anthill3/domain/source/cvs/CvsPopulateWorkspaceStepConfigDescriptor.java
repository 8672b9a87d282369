package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigDescriptor;

import java.util.List;

/**
 * Descriptor for a CvsPopulateWorkspaceStepConfig object.
 */
public class CvsPopulateWorkspaceStepConfigDescriptor
extends PopulateWorkspaceStepConfigDescriptor {
    
    /**
     * Constructor
     * @param stepConfig the CvsPopulateWorkspaceStepConfig to describe
     */
    public CvsPopulateWorkspaceStepConfigDescriptor(CvsPopulateWorkspaceStepConfig stepConfig) {
        super(stepConfig);
    }
    
    
    /**
     * Adds the cleanup flag when it is set, then the inherited pairs.
     */
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast holds because the constructor only accepts a CvsPopulateWorkspaceStepConfig.
        CvsPopulateWorkspaceStepConfig populateWorkspaceStepConfig =
            (CvsPopulateWorkspaceStepConfig) stepConfig;
        // The Cleanup pair is added only when the flag is true, so its value is always "true". It
        // is listed ahead of the inherited pairs.
        if (populateWorkspaceStepConfig.getCleanWorkspace()) {
            nameValuePairList.add(
                new NameValuePair(
                    "Cleanup",
                    String.valueOf(
                        populateWorkspaceStepConfig.getCleanWorkspace())));
        }
        super.addStepNameValuePairs(nameValuePairList);
    }
}
