/*
 * Reuses LabelStepConfigXMLMarshaller unchanged for Perforce label step configs.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class PerforceLabelStepConfigXMLMarshaller extends LabelStepConfigXMLMarshaller {

}
