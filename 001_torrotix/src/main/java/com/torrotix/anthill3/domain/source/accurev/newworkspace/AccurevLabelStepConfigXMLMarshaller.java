/*
 * Reuses the generic label step marshaller unchanged for Accurev configs.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

public class AccurevLabelStepConfigXMLMarshaller extends LabelStepConfigXMLMarshaller {

}
