package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the style selection script to the base step config XML. The stamp style itself is not
 * marshalled by this class.
 */
public class StampStepConfigXMLMarshaller<T extends StampStepConfig>
    extends StepConfigXMLMarshaller<T> {

    /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Element name for style selection script
     */
    private static final String STYLE_SCRIPT = "style-selection-script";

    /**
     * Marshals a stamp step config
     * @param stepConfig
     * @param doc
     * @return an element containing the stamp step config
     * @throws MarshallingException
     */
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        // Only output non-null style selection script
        String stampStyleScript = stepConfig.getStyleSelectionScript();
        // No element is written for a null script. Unmarshal then leaves the field as the base
        // unmarshal produced it.
        if (stampStyleScript != null) {
            result.appendChild(createTextElement(doc, STYLE_SCRIPT, stampStyleScript));

        }
        return result;
    }

    /**
     * @param element
     * @return an unmarshalled stamp step config
     * @throws MarshallingException If the element was not meant for this object
     */
    public T unmarshal(Element element) throws MarshallingException {
        // Build the base object given the element and properties
        T result = null;
        Element childElement = null;

        // Get base metadata to inject
        ClassMetaData md = ClassMetaData.get(StampStepConfig.class);
        FieldMetaData fmd = null;

        // A null element gives a null result.
        if (element != null) {
            // Get the base object
            result = super.unmarshal(element);

            // Do what we can with the stamp specific information

            // Style selection script
            childElement = DOMUtils.getFirstChild(element, STYLE_SCRIPT);
            if (childElement != null) {
                String script = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("styleSelectionScript");
                // Set through persistence field metadata. The name "styleSelectionScript" must
                // match the field declared in StampStepConfig.
                fmd.injectValue(result, script);
            }
        }
        
        // Return a built object
        return result;
    }
}
