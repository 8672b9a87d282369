/*
 * Reads and writes ReleaseVersionStepConfig objects as XML DOM elements without adding anything of
 * its own: marshal hands straight to the generic step-config marshaller, and unmarshal does the
 * same except that it guards against a missing element.
 */
package com.torrotix.anthill3.domain.version.stepconfig;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReleaseVersionStepConfigXMLMarshaller <T extends ReleaseVersionStepConfig>
        extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;

    /**
     * Default Constructor.
     */
    public ReleaseVersionStepConfigXMLMarshaller() {
        super();
    }

    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        return super.marshal(stepConfig, doc);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T stepConfig = null;
        
        // A null element gives a null result instead of reaching the superclass, so callers must
        // be ready to receive null.
        if (element != null) {
            stepConfig = super.unmarshal(element);
        }
        
        return stepConfig;
    }
}
