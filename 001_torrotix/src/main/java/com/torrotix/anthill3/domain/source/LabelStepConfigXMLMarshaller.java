/*
 * Marshals a LabelStepConfig, or a subclass, to and from a DOM element with label-string and
 * message children stored as CDATA. On unmarshal it writes the private fields labelStr and message
 * through field metadata resolved from the element's class attribute.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LabelStepConfigXMLMarshaller<T extends LabelStepConfig>
        extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;

    //XML element tags
    private static final String LABEL_STRING = "label-string";
    private static final String MESSAGE = "message";

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(Object, Document)
     */
    @Override
    public Element marshal(T stepConfig, Document doc)
            throws MarshallingException {

        Element result = null;
        result = super.marshal(stepConfig, doc);

        // label str element
        Element labelStringElement = doc.createElement(LABEL_STRING);

        // A null label string leaves the element out entirely. An empty string is still written.
        if (stepConfig.getLabelString() != null) {
            labelStringElement.appendChild(doc.createCDATASection(stepConfig.getLabelString()));
            result.appendChild(labelStringElement);
        }

        // message element
        Element dateStringElement = doc.createElement(MESSAGE);

        // The message is handled the same way: the element is appended only when the message is
        // non-null.
        if (stepConfig.getMessage() != null) {
            dateStringElement.appendChild(doc.createCDATASection(stepConfig.getMessage()));
            result.appendChild(dateStringElement);
        }
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(Element)
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        String labelStr = null;
        String message = null;
        Element childElement = null;

        try {
            if (element != null) {
                result = super.unmarshal(element);
                // determine the correct class
                String className = element.getAttribute("class");

                // build label str if any
                childElement = DOMUtils.getFirstChild(element, LABEL_STRING);

                // An absent child leaves the local value null.
                if (childElement != null) {
                    labelStr = DOMUtils.getChildText(childElement);
                }

                // build message string if any
                childElement = DOMUtils.getFirstChild(element, MESSAGE);

                if (childElement != null) {
                    message = DOMUtils.getChildText(childElement);
                }

                // create a meta data reference for this class
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;

                // label str
                fmd = md.getFieldMetaData("labelStr");
                fmd.injectValue(result, labelStr);

                // message
                fmd = md.getFieldMetaData("message");
                fmd.injectValue(result, message);

            }
            // For a null input element this returns null without calling the superclass.
            return result;
        }
        catch (ClassNotFoundException e) {
            // A class that cannot be loaded is reported as a MarshallingException.
            throw new MarshallingException(e);
        }
    }
}
