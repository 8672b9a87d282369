/*
 * Inherits all XML handling from the label step config marshaller.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class TfsLabelStepConfigXMLMarshaller 
    extends LabelStepConfigXMLMarshaller {
    
}
