/*
 * Converts an assign-label step config to and from XML elements, extending the generic step config
 * marshaller. marshal appends the label handle and label name only when they are present, and
 * always appends the cascade mode. unmarshal reads them back by writing straight into the config's
 * package-visible fields, so restoring does not go through the dirty-tracking setters.
 */
package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML marshaller for instances of {@link AssignLabelStepConfig}.
 *
 *
 * @param <T> the concrete type of configuration being marshalled
 */
public class AssignLabelStepConfigXMLMarshaller<T extends AssignLabelStepConfig> 
    extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    protected static final String LABEL_HANDLE = "labelHandle";
    protected static final String LABEL_NAME = "labelName";
    /**
     * The element is named "cascade" here, unlike the importer/exporter's "cascadeMode".
     */
    protected static final String CASCADE_MODE = "cascade";

    @Override
    public Element marshal(T in, Document doc) 
        throws MarshallingException {
        Element result = super.marshal(in, doc);
        
        if (in.getLabelHandle() != null) {
            Element labelHandleElement = createHandleElement(doc, LABEL_HANDLE, in.getLabelHandle());
            result.appendChild(labelHandleElement);
        }
        if (!StringUtil.isEmpty(in.getLabelName())) {
            appendChildTextElement(result, LABEL_NAME, in.getLabelName());
        }
        // unmarshal reads this text back with valueOf, so it has to be the enum constant name,
        // such as NONE.
        appendChildTextElement(result, CASCADE_MODE, in.getCascadeMode());        

        
        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public T unmarshal(Element in)
        throws MarshallingException {
        T result = null;
        
        // A null element yields a null result instead of an exception.
        if (in != null) {
            result = super.unmarshal(in);
            
            Element labelHandleElement = DOMUtils.getFirstChild(in, LABEL_HANDLE);
            if (labelHandleElement != null) {
                result.labelHandle = unmarshalHandle(labelHandleElement);
            }
            
            String labelName = DOMUtils.getFirstChildText(in, LABEL_NAME);
            // Assigned unconditionally, unlike the handle and the mode, which keep their current
            // values when their elements are absent.
            result.labelName = labelName;
            
            String cascadeModeString = DOMUtils.getFirstChildText(in, CASCADE_MODE);
            // Empty or missing text keeps the current mode, while an unrecognised name makes
            // valueOf throw IllegalArgumentException.
            if (!StringUtils.isEmpty(cascadeModeString)) {
                result.cascadeMode = AssignLabelCascadeMode.valueOf(cascadeModeString);
            }
        }

        return result;
    }
}
