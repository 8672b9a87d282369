/*
 * Reuses LabelStepConfigXMLMarshaller unchanged, adding no members.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class CCBaseSnapshotLabelStepConfigXMLMarshaller
    extends LabelStepConfigXMLMarshaller {
}
