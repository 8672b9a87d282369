/*
 * Marshals the rebase step config to a DOM element and back, storing the rebase baseline string in
 * a baseline child element as a CDATA section. The generic step config fields are left to
 * StepConfigXMLMarshaller. unmarshal finds the baseline child, reads its text and injects it into
 * the rebaseBaselineStr field through class metadata.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCUcmDynamicRebaseStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<CCUcmDynamicRebaseStepConfig> {
             

    private static final long serialVersionUID = 1L;
    
    /**
     * step-config xml element
     */
    public static final String STEP_CONFIG = "step-config";
    private static final String CLASS = "class";
    private static final String ASSOCIATED_OBJECT = "associated-object";
    
    /**
     * baseline xml element
     */
    private static final String BASELINE = "baseline";

    /** Logger */
    private static final Logger log = Logger.getLogger(
            CCUcmDynamicRebaseStepConfigXMLMarshaller.class.getName());

    public Element marshal(CCUcmDynamicRebaseStepConfig stepConfig, Document doc) 
        throws MarshallingException {
    
        Element result = null;
        
        // This check is false only for a null config. In that case null is returned and the base
        // marshal is never called.
        if (stepConfig instanceof CCUcmDynamicRebaseStepConfig) {
            result = super.marshal(stepConfig, doc);
            Element baselineElement = doc.createElement(BASELINE);

            // The baseline element is appended only for a non-null string, so a null baseline
            // leaves no child and reads back as null.
            if (stepConfig.getRebaseBaselineStr() != null) {
                // Wrapping the text in CDATA means characters such as < and & in the baseline
                // string need no escaping.
                baselineElement.appendChild(doc.createCDATASection(stepConfig.getRebaseBaselineStr()));
                result.appendChild(baselineElement);
            }
        }

        return result;
    }
    
    
    public CCUcmDynamicRebaseStepConfig unmarshal(Element element)
        throws MarshallingException {

        CCUcmDynamicRebaseStepConfig result = null;

        String baseline = null;
       
        Element childElement = null;
        
        FieldMetaData fmd = null;
       
        if (element != null) {
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, BASELINE);
            // Without a baseline child the value stays null, and null is still injected into the
            // field.
            if (childElement != null) {
                baseline = DOMUtils.getChildText(childElement);
            }
            
            // Metadata comes from the runtime class of result. The field name string must match
            // the private field in CCUcmDynamicRebaseStepConfig.
            ClassMetaData md = ClassMetaData.get(result.getClass());
            fmd = md.getFieldMetaData("rebaseBaselineStr");
            fmd.injectValue(result, baseline);
        }
        return result;
    }

}
