/*
 * Marshaller for PVCS label step configs that reuses LabelStepConfigXMLMarshaller unchanged.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class PVCSLabelStepConfigXMLMarshaller extends LabelStepConfigXMLMarshaller {
    
    public PVCSLabelStepConfigXMLMarshaller() {
    }

}
