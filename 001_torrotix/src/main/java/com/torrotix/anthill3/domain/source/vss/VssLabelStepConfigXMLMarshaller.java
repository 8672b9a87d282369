/*
 * Marshaller for the VSS label step config; it adds nothing to LabelStepConfigXMLMarshaller.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class VssLabelStepConfigXMLMarshaller
extends LabelStepConfigXMLMarshaller {
    /** Persistent class UID */
    private static final long serialVersionUID = -6182134214363693246L;
}
