package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;

/*
 * XMLMarshaller for a {@link CCLabelStepConfig}
 */
public class CCLabelStepConfigXMLMarshaller extends LabelStepConfigXMLMarshaller {
}
