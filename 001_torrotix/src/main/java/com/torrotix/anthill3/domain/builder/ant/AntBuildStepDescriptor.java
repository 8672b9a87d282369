package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.StepConfigDescriptor;

/**
 * This class describes an Ant Build Step
 */
public class AntBuildStepDescriptor implements StepConfigDescriptor {

    /**
     * @see StepConfigDescriptor#getStepNameValuePairs()
     */
    public NameValuePair[] getStepNameValuePairs() {
        // Returns null, not an empty array, so callers must check before iterating.
        return null;
    }

}
