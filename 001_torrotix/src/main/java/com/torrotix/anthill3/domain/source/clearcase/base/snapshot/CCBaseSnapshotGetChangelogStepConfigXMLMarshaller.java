/*
 * Inherits changelog XML handling unchanged from GetChangelogStepConfigXMLMarshaller, adding no
 * members.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class CCBaseSnapshotGetChangelogStepConfigXMLMarshaller
    extends GetChangelogStepConfigXMLMarshaller {
}
