/*
 * Lists a stamp step's settings as display name/value pairs: the stamp style's name and sequence
 * when a style resolves, then the selection script, followed by the pairs from the parent
 * descriptor.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StampStepConfigDescriptor 
extends DefaultStepConfigDescriptor {


    /**
     *  Constructor for StampStepConfigDescriptor
     *
     * @param  stepConfig
     */
    public StampStepConfigDescriptor(StampStepConfig stepConfig) {
        super(stepConfig);
    }


    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        
        StampStepConfig stampStepConfig = (StampStepConfig) stepConfig;
        
        StampStyle stampStyle = stampStepConfig.getStampStyle();
        // Both style rows are left out when the config has no style or its handle resolves to
        // null.
        if (stampStyle != null) {
            nameValuePairList.add(new NameValuePair("Stamp Style Name", StringUtils.stripToEmpty(stampStyle.getName())));
            nameValuePairList.add(new NameValuePair("Sequence", StringUtils.stripToEmpty(String.valueOf(stampStyle.getSeq()))));
        }

        // Always added; a null script becomes an empty string through stripToEmpty.
        nameValuePairList.add(new NameValuePair("Style Selection Script", StringUtils.stripToEmpty(stampStepConfig.getStyleSelectionScript())));

        super.addStepNameValuePairs(nameValuePairList);
    }
}
