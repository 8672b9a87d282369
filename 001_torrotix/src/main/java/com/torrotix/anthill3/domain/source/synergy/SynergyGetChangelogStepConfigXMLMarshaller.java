package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

/**
 * Extended persistence marshaller/un-marshaller for SynergyGetChangelogStepConfig objects. 
 * These are configurations for the <code>{@link SynergyGetChangeLogStep}</code> class.
 */
public class SynergyGetChangelogStepConfigXMLMarshaller
    extends GetChangelogStepConfigXMLMarshaller {

}
