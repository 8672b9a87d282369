/*
 * Uses the inherited label marshaller unchanged for Dimensions label configs.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class DimensionsLabelStepConfigXMLMarshaller
        extends LabelStepConfigXMLMarshaller {
}
