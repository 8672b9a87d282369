/*
 * Builds the name/value rows that show a label step's settings. Label String and Message are added
 * ahead of the rows that the default descriptor contributes.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class LabelStepConfigDescriptor
        extends DefaultStepConfigDescriptor {
    
    
    /**
     * Constructor
     */
    public LabelStepConfigDescriptor(LabelStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // stepConfig is the field inherited from the base descriptor. The constructor accepts only
        // a LabelStepConfig, so this cast holds.
        LabelStepConfig labelStepConfig = (LabelStepConfig) stepConfig;
        // Both rows are added even when the value is null.
        nameValuePairList.add(new NameValuePair("Label String", labelStepConfig.getLabelString()));
        nameValuePairList.add(new NameValuePair("Message", labelStepConfig.getMessage()));
        // Called last, so the generic step rows appear after the label rows.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
