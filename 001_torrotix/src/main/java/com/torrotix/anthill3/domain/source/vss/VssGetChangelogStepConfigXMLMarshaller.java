/*
 * Marshaller for the VSS change log step config; all reading and writing comes unchanged from
 * GetChangelogStepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class VssGetChangelogStepConfigXMLMarshaller
extends GetChangelogStepConfigXMLMarshaller {
    /** Persistent class UID */
    private static final long serialVersionUID = -78845009965417572L;
}
