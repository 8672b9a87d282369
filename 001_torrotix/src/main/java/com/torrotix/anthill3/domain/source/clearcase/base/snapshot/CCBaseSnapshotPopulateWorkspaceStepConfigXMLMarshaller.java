/*
 * Inherits populate-workspace XML handling from PopulateWorkspaceStepConfigXMLMarshaller, adding
 * no members.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;

public class CCBaseSnapshotPopulateWorkspaceStepConfigXMLMarshaller
    extends PopulateWorkspaceStepConfigXMLMarshaller {
}
