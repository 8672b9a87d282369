/*
 * Reuses the inherited change-log marshaller unchanged; it adds nothing.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class IntegrityGetChangelogStepConfigXMLMarshaller 
        extends GetChangelogStepConfigXMLMarshaller {
}
