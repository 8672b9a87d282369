/*
 * Vault label marshaller whose XML handling comes entirely from LabelStepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class VaultLabelStepConfigXMLMarshaller
    extends LabelStepConfigXMLMarshaller
{


    /**
     * Constructor
     */
    public VaultLabelStepConfigXMLMarshaller() {
        super();
    }
    
}
