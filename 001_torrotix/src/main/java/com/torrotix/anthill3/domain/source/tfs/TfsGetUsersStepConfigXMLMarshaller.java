/*
 * Extends the changelog step config marshaller and adds nothing to it.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class TfsGetUsersStepConfigXMLMarshaller 
    extends GetChangelogStepConfigXMLMarshaller {
    
}
