/*
 * Extends the step-config XML marshaller with the script fields of an assign-status step. marshal
 * appends the selection script and its language after the base element's content. unmarshal lets
 * the base class build the object and then copies those two values back onto it.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML marshaller for AssignStatusStepConfigs.
 *
 */
public class AssignStatusStepConfigXMLMarshaller<T extends AssignStatusStepConfig> 
        extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;

    protected static final String STATUS = "status";
    
    protected static final String STATUS_SCRIPT_LANGUAGE = "status-script-language";
    protected static final String STATUS_SELECTION_SCRIPT = "status-selection-script";
    
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        // Both elements are appended whether or not a value is set.
        appendChildTextElement(result, STATUS_SELECTION_SCRIPT, stepConfig.getStatusSelectionScript());
        appendChildTextElement(result, STATUS_SCRIPT_LANGUAGE, stepConfig.getStatusScriptLanguage());
        
        return result;
    }
    
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        
        // A null element gives a null result without calling the base class.
        if (element != null) {
            result = super.unmarshal(element);
            
            String scriptLanguage = DOMUtils.getFirstChildText(element, STATUS_SCRIPT_LANGUAGE);
            String script = DOMUtils.getFirstChildText(element, STATUS_SELECTION_SCRIPT);
            
            // The fields are written directly, bypassing the setters, so unmarshalling does not
            // call setDirty on the config.
            result.statusScriptLanguage = scriptLanguage;
            result.statusSelectionScript = script;
        }
        
        return result;
    }
}
