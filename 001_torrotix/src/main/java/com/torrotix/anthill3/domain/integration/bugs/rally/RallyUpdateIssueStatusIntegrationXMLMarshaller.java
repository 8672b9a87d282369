/*
 * Persists a RallyUpdateIssueStatusIntegration as a DOM element and restores it, adding one child
 * for newStatus to what ResolveIssueIntegrationXMLMarshaller stores. marshal appends a CDATA child
 * only when newStatus is non-null. unmarshal reads that child by the same name and writes the
 * value into the newStatus field through ClassMetaData field metadata instead of the setter.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//------------------------------------------------------------------------------
public class RallyUpdateIssueStatusIntegrationXMLMarshaller
    extends ResolveIssueIntegrationXMLMarshaller {

    /**
     * Used as the element name in both directions. It matches the name the import/export class
     * writes, but the two formats are produced separately.
     */
    private static final String NEW_STATUS = "new-status";

    // --------------------------------------------------------------------------
    public RallyUpdateIssueStatusIntegrationXMLMarshaller() {
        super();
    }
    
    /**
     * @param obj
     * @return Element result, custom marshaled element for this object
     * @throws MarshallingException
     */
    // --------------------------------------------------------------------------
    @Override
	public Element marshal(Object obj, Document doc)
        throws MarshallingException {
        Element result = null;
   
        RallyUpdateIssueStatusIntegration rallyUpdateIssueStatusIntegration = (RallyUpdateIssueStatusIntegration) obj;
        Element rootElement = super.marshal(obj, doc);
        
        Element child = null;

        // New Status
        child = doc.createElement(RallyUpdateIssueStatusIntegrationXMLMarshaller.NEW_STATUS);
        // Example: newStatus "Closed" adds <new-status><![CDATA[Closed]]></new-status> to the
        // root, while a null status adds nothing.
        if (rallyUpdateIssueStatusIntegration.getNewStatus() != null) {
        	child.appendChild(doc.createCDATASection(String.valueOf(rallyUpdateIssueStatusIntegration.getNewStatus())));
        	rootElement.appendChild(child);
        }

        result = rootElement;

        return result;
    }

    /**
     * @param element
     * @return the unmarshalled integration, null if element is null
     * @throws MarshallingException
     */
    // --------------------------------------------------------------------------
    @Override
	public Object unmarshal(Element element)
        throws MarshallingException {
        
        RallyUpdateIssueStatusIntegration result = null;
        
        if (element != null) {
            result = (RallyUpdateIssueStatusIntegration) super.unmarshal(element);

            // Stays null when no new-status child exists, so a status that was null at marshal
            // time comes back null.
            String newStatus = null;
            Element newStatusElement =
                DOMUtils.getFirstChild(element, RallyUpdateIssueStatusIntegrationXMLMarshaller.NEW_STATUS);
            if (newStatusElement != null) {
            	newStatus = DOMUtils.getChildText(newStatusElement);
            }
            
            ClassMetaData md = ClassMetaData.get(RallyUpdateIssueStatusIntegration.class);
            FieldMetaData fmd = null;
            // The field is addressed by its Java name, so renaming newStatus in the integration
            // class requires changing this string.
            fmd = md.getFieldMetaData("newStatus");
            fmd.injectValue(result, newStatus);
        }

        return result;
    }
}
