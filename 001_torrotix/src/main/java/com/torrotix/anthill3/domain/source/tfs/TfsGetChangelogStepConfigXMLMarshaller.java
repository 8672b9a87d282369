/*
 * Uses the changelog step config marshaller unchanged and adds nothing to it.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class TfsGetChangelogStepConfigXMLMarshaller 
    extends GetChangelogStepConfigXMLMarshaller {
    
}
