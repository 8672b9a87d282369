/*
 * Marshals ClearCase populate-workspace step configs with the inherited populate-workspace
 * marshaller, unchanged.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;

public class CCPopulateWorkspaceStepConfigXMLMarshaller extends
        PopulateWorkspaceStepConfigXMLMarshaller {

}
