/*
 * Describes a Mercurial label step config as name/value pairs. It adds a "Force" entry to whatever
 * LabelStepConfigDescriptor lists.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.source.LabelStepConfigDescriptor;

import java.util.List;

public class MercurialLabelStepConfigDescriptor
    extends LabelStepConfigDescriptor {

    /**
     * @param stepConfig the step config to describe
     */
    public MercurialLabelStepConfigDescriptor(MercurialLabelStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast relies on the constructor only accepting a MercurialLabelStepConfig as the
        // stepConfig being described.
        MercurialLabelStepConfig labelStepConfig = (MercurialLabelStepConfig) stepConfig;
        
        // A "Force" pair is added in both branches, so the entry always appears, with the value
        // "true" or "false".
        if (labelStepConfig.isForce()) {
            nameValuePairList.add(new NameValuePair("Force", "true"));
        }
        else {
            nameValuePairList.add(new NameValuePair("Force", "false"));
        }
        // The parent's pairs are appended after "Force", so Force is listed first.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
