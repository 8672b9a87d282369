/*
 * Marshaller for PVCS changelog step configs that reuses GetChangelogStepConfigXMLMarshaller
 * unchanged.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class PVCSGetChangelogStepConfigXMLMarshaller extends GetChangelogStepConfigXMLMarshaller {

    public PVCSGetChangelogStepConfigXMLMarshaller() {
    }

}
