/*
 * Reuses the inherited populate-workspace marshaller unchanged; it adds nothing of its own.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;

public class IntegrityPopulateWorkspaceStepConfigXMLMarshaller 
        extends PopulateWorkspaceStepConfigXMLMarshaller {
}
