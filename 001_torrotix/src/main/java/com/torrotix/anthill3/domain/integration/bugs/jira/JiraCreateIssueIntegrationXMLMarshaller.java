/*
 * Stores a JiraCreateIssueIntegration's environment as one extra child element on top of the
 * create-issue marshaller's output. marshal appends that child to the root element the superclass
 * returns. unmarshal lets the superclass build the object, finds the child and injects its text
 * into the environment field through persistence metadata.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JiraCreateIssueIntegrationXMLMarshaller extends CreateIssueIntegrationXMLMarshaller {
    
    private static final long serialVersionUID = 1355614791444797873L;
    
    /**
     * Used as the element name by both marshal and unmarshal; a change here stops unmarshal from
     * finding elements written under the current name.
     */
    private static final String ENVIRONMENT = "envirionment";

    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        JiraCreateIssueIntegration publisher = (JiraCreateIssueIntegration)obj;
        
        Element rootElement = super.marshal(obj, doc);
        
        Element environmentElement = doc.createElement(ENVIRONMENT);
        // A null environment is written as empty text, so marshal emits the element in every case.
        environmentElement.appendChild(
            doc.createTextNode((publisher.getEnvironment() != null) ? String.valueOf(publisher.getEnvironment()) : ""));
        
        rootElement.appendChild(environmentElement);
        
        result = rootElement;
        
        return result;
    }
    
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        JiraCreateIssueIntegration result = null;

        // A null element returns null without calling the superclass.
        if (element != null) {
            result = (JiraCreateIssueIntegration) super.unmarshal(element);
            
            if (result != null) {
                String environment = null;
                
                // If the child is absent, environment stays null and null is injected.
                Element environmentElement = DOMUtils.getFirstChild(element, ENVIRONMENT);
                if (environmentElement  != null) {
                    environment = DOMUtils.getChildText(environmentElement);
                }
                
                // Sets the field through metadata rather than setEnvironment, whose change check
                // would call setDirty.
                ClassMetaData md = ClassMetaData.get(JiraCreateIssueIntegration.class);
                FieldMetaData fmd = null;
                
                fmd = md.getFieldMetaData("environment");
                fmd.injectValue(result, environment);
            }
        }

        return result;
    }
}
