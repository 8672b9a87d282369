/*
 * Marshals a RunScriptStepConfig to a DOM element and back, on top of the common step-config
 * marshalling in the superclass. The script text and the language are kept in two child elements.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunScriptStepConfigXMLMarshaller 
    extends StepConfigXMLMarshaller<RunScriptStepConfig> {
    
    private static final long serialVersionUID = 2L;

    private static final String SCRIPT = "script";
    private static final String LANGUAGE = "language";
    
    
    public Element marshal(RunScriptStepConfig stepConfig, Document doc) 
        throws MarshallingException {
        
        Element result = super.marshal(stepConfig, doc);
        
        // The element is created here but attached only when the script is non-null, so a null
        // script leaves no script element at all.
        Element childElement = doc.createElement(SCRIPT);
        String script = stepConfig.getScript();
        if (script != null) {
            childElement.appendChild(doc.createTextNode(script));
            result.appendChild(childElement);
        }
        
        // Written through the superclass helper after the script element.
        appendChildTextElement(result, LANGUAGE, stepConfig.getLanguage());

        return(result);
    }


    public RunScriptStepConfig unmarshal(Element element) 
        throws MarshallingException {
        
        RunScriptStepConfig result = null;
        
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(RunScriptStepConfig.class);
        FieldMetaData fmd = null;
        
        // A null element yields null rather than an empty config.
        if (element != null) {
            result = super.unmarshal(element);
            
            // An absent script element leaves the field as the superclass result set it.
            childElement = DOMUtils.getFirstChild(element, SCRIPT);
            if (childElement != null) {
                String script = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData(SCRIPT);
                // The value is set through the class metadata for the field named "script" instead
                // of through setScript.
                fmd.injectValue(result, script);
            }
            
            // Assigned straight to the field, skipping setLanguage and its dirty marking; empty or
            // whitespace-only text becomes null, not "beanshell".
            result.language = StringUtils.trimToNull(
                    DOMUtils.getFirstChildText(element, LANGUAGE));
        }
        
        return(result);
    }


}
