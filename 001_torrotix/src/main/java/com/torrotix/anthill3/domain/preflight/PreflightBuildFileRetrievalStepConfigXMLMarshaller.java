/*
 * XML marshaller for the preflight file-retrieval step configuration that adds nothing beyond the
 * step-config handling inherited from StepConfigXMLMarshaller. marshal delegates straight to the
 * superclass. unmarshal does too, except that a null element returns null before the superclass
 * sees it.
 */
package com.torrotix.anthill3.domain.preflight;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreflightBuildFileRetrievalStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<PreflightBuildFileRetrievalStepConfig> {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object,
     *      org.w3c.dom.Document)
     * @param stepConfig step configuration to marshal
     * @param doc
     * @throws MarshallingException
     */
    @Override
    public Element marshal(PreflightBuildFileRetrievalStepConfig stepConfig, Document doc)
            throws MarshallingException {
        // The superclass builds the element; this class writes no preflight params or other fields
        // of its own.
        Element result = super.marshal(stepConfig, doc);

        // Nothing specific to marshal.
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     * @param element
     * @throws MarshallingException
     */
    @Override
    public PreflightBuildFileRetrievalStepConfig unmarshal(Element element) throws MarshallingException {
        PreflightBuildFileRetrievalStepConfig result = null;
        // This guard ensures the superclass unmarshal is only called from here with a non-null
        // element.
        if (element != null) {
            result = super.unmarshal(element);
        }

        return result;
    }
}
