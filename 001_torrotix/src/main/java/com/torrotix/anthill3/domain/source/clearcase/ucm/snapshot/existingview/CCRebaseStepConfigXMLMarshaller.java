/*
 * Converts a rebase step config to and from a DOM element, adding one baseline string to what the
 * parent step marshaller handles. marshal lets the superclass build the element, then appends a
 * "baseline" child holding the string as CDATA. unmarshal lets the superclass rebuild the object,
 * reads that child's text, and writes it into the rebaseBaselineStr field through persistence
 * class metadata.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCRebaseStepConfigXMLMarshaller extends StepConfigXMLMarshaller<CCRebaseStepConfig> {
    
    private static final long serialVersionUID = 1L;

    public static final String STEP_CONFIG = "step-config";
    
    private static final String CLASS = "class";

    private static final String ASSOCIATED_OBJECT = "associated-object";
    
    private static final String BASELINE = "baseline";
    
    private static final Logger log = Logger.getLogger(CCRebaseStepConfigXMLMarshaller.class.getName());

    @Override
    public Element marshal(CCRebaseStepConfig stepConfig, Document doc) throws MarshallingException {
        
        Element result = null;
        
        // instanceof is false for a null config, so null comes back as null and doc is never
        // touched.
        if (stepConfig instanceof CCRebaseStepConfig) {
            result = super.marshal(stepConfig, doc);
            
            Element baselineElement = doc.createElement(BASELINE);
            // With no baseline the created element is never attached, so the output simply has no
            // "baseline" child.
            if (stepConfig.getRebaseBaselineStr() != null) {
                baselineElement.appendChild(doc.createCDATASection(stepConfig.getRebaseBaselineStr()));
                result.appendChild(baselineElement);
            }
        }
        
        return result;
    }

    @Override
    public CCRebaseStepConfig unmarshal(Element element) throws MarshallingException {
        
        CCRebaseStepConfig result = null;
        String baseline = null;
        
        Element childElement = null;
        FieldMetaData fmd = null;
        
        if (element != null) {
            result = super.unmarshal(element);
            
            childElement = DOMUtils.getFirstChild(element, BASELINE);
            if (childElement != null) {
                baseline = DOMUtils.getChildText(childElement);
            }
            
            ClassMetaData md = ClassMetaData.get(result.getClass());
            fmd = md.getFieldMetaData("rebaseBaselineStr");
            // The inject runs even when no "baseline" child was found, so the field is then set to
            // null.
            fmd.injectValue(result, baseline);
        }
        
        return result;
    }
}
