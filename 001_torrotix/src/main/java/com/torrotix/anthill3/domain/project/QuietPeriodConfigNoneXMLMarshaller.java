/*
 * Marshaller for the no-quiet-period config, which has no data of its own. marshal writes only the
 * shared tag and the class attribute, and unmarshal creates a fresh instance when the tag matches.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuietPeriodConfigNoneXMLMarshaller
extends QuietPeriodConfigXMLMarshaller<QuietPeriodConfigNone> {
    
    // Constants --------------------------------------------------------------
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;
    
    // Public methods
    
    
    public Element marshal(QuietPeriodConfigNone selector,
                           Document doc) throws MarshallingException {
        
        Element result = doc.createElement(QuietPeriodConfigXMLMarshaller.MY_ELEMENT);
        // Writing the runtime class name lets the base marshaller send the element back to this
        // class when reading.
        result.setAttribute(QuietPeriodConfigXMLMarshaller.CLASS,
                            selector.getClass().getName());
        
        return result;
    }

    
    public QuietPeriodConfigNone unmarshal(Element element)
    throws MarshallingException {
        QuietPeriodConfigNone result = null;

        ClassMetaData.get(QuietPeriodConfigNone.class);
        try {
            // A null element, or one with another tag, gives null. Any child elements are ignored.
            if (element != null &&
                element.getTagName().equals(QuietPeriodConfigXMLMarshaller.MY_ELEMENT)) {
                
                result = new QuietPeriodConfigNone();
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
