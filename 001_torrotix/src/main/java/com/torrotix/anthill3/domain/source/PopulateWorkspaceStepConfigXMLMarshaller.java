/*
 * Marshals a populate-workspace step config, or any subtype through T, to a DOM element and back.
 * The superclass marshaller handles the common step fields, and this class adds the date script
 * and its language as CDATA children plus a boolean release-prior-locks child. Unmarshal builds
 * the object through the superclass and then assigns the three values straight to the config's
 * fields instead of calling its setters.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * step xml marshaller
 */
public class PopulateWorkspaceStepConfigXMLMarshaller<T extends PopulateWorkspaceStepConfig>
        extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;
    
    private static final String DATE_STRING = "date-string";
    private static final String DATE_SCRIPT_LANGUAGE = "date-script-language";
    private static final String RELEASE_PRIOR_LOCKS = "release-prior-locks";
    
    
    @Override
    public Element marshal(T stepConfig, Document doc)
            throws MarshallingException {

        Element result = null;
        result = super.marshal(stepConfig, doc);
        
        Element dateStringElement = doc.createElement(DATE_STRING);
        // The element is appended only when the script is non-null, so a null script leaves no
        // child and unmarshal reads it back as null.
        if (stepConfig.getWorkspaceDateScript() != null) {
            // CDATA keeps the script text as written, so characters such as < and & need no
            // escaping.
            dateStringElement.appendChild(doc.createCDATASection(
                    stepConfig.getWorkspaceDateScript()));
            
            result.appendChild(dateStringElement);
        }
        
        Element languageElement = doc.createElement(DATE_SCRIPT_LANGUAGE);
        // Same rule as the script: a null language writes no element.
        if (stepConfig.getWorkspaceDateScriptLanguage() != null) {
            languageElement.appendChild(doc.createCDATASection(
                    stepConfig.getWorkspaceDateScriptLanguage()));
            
            result.appendChild(languageElement);
        }
        
        // releasePriorLocks
        appendChildBooleanElement(result, RELEASE_PRIOR_LOCKS, stepConfig.isReleasingPriorLocks());
        
        return result;
    }
    
    
    @Override
    public T unmarshal(Element element)
            throws MarshallingException {
        
        // A null element skips all work and returns null.
        T result = null;
        
        String dateScript = null;
        String dateScriptLanguage = null;
        Element childElement = null;
        
        if (element != null) {
            // The superclass creates the T instance and fills the common step fields before the
            // fields below are set.
            result = super.unmarshal(element);
        
            // dateScript
            childElement = DOMUtils.getFirstChild(element, DATE_STRING);
            
            if (childElement != null) {
                dateScript = DOMUtils.getChildText(childElement);
            }
            // The value is assigned to the field directly, not through a setter; a missing element
            // leaves it null.
            result.dateScript = dateScript;
            
            // dateScriptLanguage
            childElement = DOMUtils.getFirstChild(element, DATE_SCRIPT_LANGUAGE);
            
            if (childElement != null) {
                dateScriptLanguage = DOMUtils.getChildText(childElement);
            }
            result.dateScriptLanguage = dateScriptLanguage;
            
            // releasePriorLocks
            result.releasePriorLocks = Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, RELEASE_PRIOR_LOCKS));
        } // if (element...
        
        return result;
    }
}
