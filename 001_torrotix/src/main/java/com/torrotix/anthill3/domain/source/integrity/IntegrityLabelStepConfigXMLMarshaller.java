/*
 * Reuses the inherited label marshaller unchanged; it adds nothing.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class IntegrityLabelStepConfigXMLMarshaller 
        extends LabelStepConfigXMLMarshaller {
}
