package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

/**
 * Extended persistence marshaller/un-marshaller for SynergyLabelStepConfig objects. 
 * These are configurations for the <code>{@link SynergyLabelStep}</code> class.
 */
public class SynergyLabelStepConfigXMLMarshaller
    extends LabelStepConfigXMLMarshaller {

}
