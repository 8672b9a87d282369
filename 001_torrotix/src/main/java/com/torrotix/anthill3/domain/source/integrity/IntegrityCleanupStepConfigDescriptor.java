/*
 * Adds the cleanup step's delete method to the name/value pairs a step descriptor lists, ahead of
 * the pairs the default descriptor adds.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IntegrityCleanupStepConfigDescriptor 
    extends DefaultStepConfigDescriptor {
    
//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * 
     * @param stepConfig
     */
    public IntegrityCleanupStepConfigDescriptor(IntegrityCleanupStepConfig stepConfig) {
        super(stepConfig);
    }

//----------------------------------------------------------------------------------------------
        @Override
        protected void addStepNameValuePairs(List nameValuePairList) {
            // The cast matches the only config type the constructor accepts.
            IntegrityCleanupStepConfig cleanupStepConfig = (IntegrityCleanupStepConfig)stepConfig;
            // A null, empty or whitespace-only delete method adds no pair; "members" adds ("Delete
            // Method", "members").
            if (StringUtils.isNotBlank(cleanupStepConfig.getDeleteMethod())) {
                nameValuePairList.add(new NameValuePair("Delete Method", cleanupStepConfig.getDeleteMethod()));
            }

        // Called after the delete-method pair is added, so that pair comes first in the list.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
