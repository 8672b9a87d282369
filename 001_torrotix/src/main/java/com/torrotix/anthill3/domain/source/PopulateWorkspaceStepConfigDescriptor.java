/*
 * Builds the name/value rows that show a populate workspace step's settings. The workspace date
 * script and its language are listed only when a script is set, followed by the default
 * descriptor's rows.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class PopulateWorkspaceStepConfigDescriptor
    extends DefaultStepConfigDescriptor {
    
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    /**
     * This is a wrapper class around a StepConfig and creates a descriptor 
     * for building view and edit pages.
     * This constructor uses a step config object as the input.
     */
    public PopulateWorkspaceStepConfigDescriptor(PopulateWorkspaceStepConfig stepConfig) {
        // The descriptor keeps the given config in the inherited stepConfig field, which
        // addStepNameValuePairs reads.
        super(stepConfig);
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        
        // The constructor accepts only a PopulateWorkspaceStepConfig, so this cast holds.
        PopulateWorkspaceStepConfig populateWorkspaceStepConfig = (PopulateWorkspaceStepConfig)stepConfig;
        
        // Both rows depend on the script alone. With a script set and a null language, the
        // language row is still added, with a null value.
        if (populateWorkspaceStepConfig.getWorkspaceDateScript() != null) {
            nameValuePairList.add(
                new NameValuePair(
                    "Workspace Date Script", 
                    populateWorkspaceStepConfig.getWorkspaceDateScript()));           
            nameValuePairList.add(
                new NameValuePair(
                    "Workspace Date Script Language", 
                    populateWorkspaceStepConfig.getWorkspaceDateScriptLanguage()));           
        }
        
        // Called after the workspace rows, so the generic step rows are listed last.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
