/*
 * Generic base for the quiet-period config marshallers that defines the shared tag and attribute
 * names. Its unmarshal is the entry point for reading. It asks the marshaller factory for the
 * concrete marshaller named by the element's class attribute. It then passes that marshaller the
 * same element, and the subclass checks the same tag again.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QuietPeriodConfigXMLMarshaller<T extends QuietPeriodConfig>
extends AbstractXMLMarshaller<T> {
    
    // Constants --------------------------------------------------------------
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    protected static final String MY_ELEMENT = "quiet-period-service-selector";
    protected static final String CLASS = "class";
    protected static final String AGENT_FILTER = "agent-filter";
    protected static final String SHOULD_CLEANUP = "should-cleanup";
    
    // Public methods
    
    
    @SuppressWarnings("unchecked")
    public Element marshal(T o,
                           Document doc) throws MarshallingException {
        // Produces no element; each of the three concrete marshallers overrides this method.
        Element result = null;

        return result;
    }

    
    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        
        try {
            if (element != null && element.getTagName().equals(MY_ELEMENT)) {
                String className = DOMUtils.getAttribute(element, CLASS);
                
                // Without a class attribute, guess the type from the content
                if (className == null) {
                    if (DOMUtils.getFirstChild(element, AGENT_FILTER) != null) {
                        className = QuietPeriodConfigChangeLog.class.getName();
                    }
                    else {
                        className = QuietPeriodConfigRepoTriggered.class.getName();
                    }
                }

                XMLMarshaller marshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(className);
                
                // The chosen marshaller receives the whole element, so its own tag check on the
                // same tag passes.
                result = (T)marshaller.unmarshal(element);
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
