/*
 * Persists a HarvestGetChangelogStepConfig as a DOM element, appending end-date-script,
 * end-date-script-language and date-script-language children to the parent changelog marshaller's
 * output. marshal writes each as CDATA only when the value is non-empty. unmarshal lets the parent
 * build the object, then injects the text of each child that exists into the matching field. It
 * does this through the ClassMetaData of HarvestGetChangelogStepConfig, not the comparing setters.
 * A missing child leaves the field as the parent left it.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HarvestGetChangelogStepConfigXMLMarshaller<T extends HarvestGetChangelogStepConfig> extends GetChangelogStepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
	private static final String END_DATE_SCRIPT = "end-date-script";
	private static final String END_DATE_SCRIPT_LANGUAGE = "end-date-script-language";
	private static final String START_DATE_SCRIPT_LANGUAGE = "date-script-language";
    
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
		// Both null and empty strings are skipped, so an empty value is not written and reads back
		// as an absent element.
		if (StringUtils.isNotEmpty(stepConfig.getEndDateScript())) {
	        Element endDateScriptElement = doc.createElement(END_DATE_SCRIPT);
	    	endDateScriptElement.appendChild(doc.createCDATASection(stepConfig.getEndDateScript()));
	    	result.appendChild(endDateScriptElement);
		}

		if (StringUtils.isNotEmpty(stepConfig.getEndDateScriptLanguage())) {
	        Element endDateScriptLanguageElement = doc.createElement(END_DATE_SCRIPT_LANGUAGE);
	    	endDateScriptLanguageElement.appendChild(doc.createCDATASection(stepConfig.getEndDateScriptLanguage()));
	    	result.appendChild(endDateScriptLanguageElement);
		}
		
		if (StringUtils.isNotEmpty(stepConfig.getDateScriptLanguage())) {
	        Element startDateScriptLanguageElement = doc.createElement(START_DATE_SCRIPT_LANGUAGE);
	    	startDateScriptLanguageElement.appendChild(doc.createCDATASection(stepConfig.getDateScriptLanguage()));
	    	result.appendChild(startDateScriptLanguageElement);
		}
    	
        return result;
    }

    public T unmarshal(Element element) throws MarshallingException {

        T result = super.unmarshal(element);
        
        // Metadata comes from this fixed class, not from the element's class attribute as in the
        // approve and demote marshallers.
        ClassMetaData md = ClassMetaData.get(HarvestGetChangelogStepConfig.class);        
        FieldMetaData fmd = null;

        Element endDateElement = DOMUtils.getFirstChild(element, END_DATE_SCRIPT);
        Element endDateLanguageElement = DOMUtils.getFirstChild(element, END_DATE_SCRIPT_LANGUAGE);
		Element startDateScriptLanguageElement = DOMUtils.getFirstChild(element, START_DATE_SCRIPT_LANGUAGE);

        // Whether the element is present, not what text it holds, decides whether a value is
        // injected.
        if (endDateElement != null) {
        	String endDateScript = DOMUtils.getChildText(endDateElement);
            fmd = md.getFieldMetaData("endDateScript");
            fmd.injectValue(result, endDateScript);
        }
        
        if (endDateLanguageElement != null) {
        	String endDateScriptLanguage = DOMUtils.getChildText(endDateLanguageElement);
            fmd = md.getFieldMetaData("endDateScriptLanguage");
            fmd.injectValue(result, endDateScriptLanguage);
        }
		
		if (startDateScriptLanguageElement != null) {
        	String startDateScriptLanguage = DOMUtils.getChildText(startDateScriptLanguageElement);
            // This name must match the field behind getDateScriptLanguage, which
            // HarvestGetChangelogStepConfig does not itself declare.
            fmd = md.getFieldMetaData("dateScriptLanguage");
            fmd.injectValue(result, startDateScriptLanguage);
		}

        return result;
    }
}
