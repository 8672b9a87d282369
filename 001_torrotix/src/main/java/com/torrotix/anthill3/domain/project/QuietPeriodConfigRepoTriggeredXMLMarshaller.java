/*
 * Marshaller for the repository-triggered config, which has no data of its own. marshal writes
 * just the shared tag and class attribute, and unmarshal returns a new instance when the tag
 * matches.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuietPeriodConfigRepoTriggeredXMLMarshaller
extends QuietPeriodConfigXMLMarshaller<QuietPeriodConfigRepoTriggered> {
    
    // Constants --------------------------------------------------------------
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    // Public methods
    
    
    public Element marshal(QuietPeriodConfigRepoTriggered selector,
                           Document doc) throws MarshallingException {
        
        Element result = doc.createElement(QuietPeriodConfigXMLMarshaller.MY_ELEMENT);
        // The base unmarshal sends elements here in two cases: when the class attribute names this
        // class, or when the attribute is missing and there is no agent-filter child.
        result.setAttribute(QuietPeriodConfigXMLMarshaller.CLASS,
                            selector.getClass().getName());
        
        return result;
    }

    
    public QuietPeriodConfigRepoTriggered unmarshal(Element element)
    throws MarshallingException {
        QuietPeriodConfigRepoTriggered result = null;
        
        try {
            // A null element, or one with a different tag, returns null.
            if (element != null &&
                element.getTagName().equals(QuietPeriodConfigXMLMarshaller.MY_ELEMENT)) {
                result = new QuietPeriodConfigRepoTriggered();
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
