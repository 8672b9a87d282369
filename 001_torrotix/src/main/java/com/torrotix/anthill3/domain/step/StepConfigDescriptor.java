/*
 * Supplies the label/value pairs that describe one step config.
 */
package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.builder.NameValuePair;

public interface StepConfigDescriptor {
    NameValuePair[] getStepNameValuePairs();
}
