/*
 * Converts a ClearQuest resolve-defect integration to and from a DOM element, following the same
 * scheme as the log-defect marshaller but with four properties. marshal writes an integration
 * element tagged with the runtime class name and appends name, defect-id, resolution and
 * description as CDATA children, leaving a child empty when its value is null. unmarshal validates
 * the tag and class attribute, reads the four children by tag name, creates an instance through
 * ClassMetaData and injects each value straight into its field.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearQuestResolveDefectIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    private static final String INTEGRATION = "integration";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DEFECT_ID = "defect-id";
    private static final String RESOLUTION = "resolution";

    /**
     * Children are written in the order name, defect-id, resolution, description; unmarshal looks
     * them up by name, so reading does not depend on this order.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        ClearQuestResolveDefectIntegration integration = (ClearQuestResolveDefectIntegration) obj;

        Element rootElement = doc.createElement(INTEGRATION);
        rootElement.setAttribute(CLASS, integration.getClass().getName());

        Element nameElement = doc.createElement(NAME);
        if (integration.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(integration.getName()));
        }
        rootElement.appendChild(nameElement);

        // defect-id stores the issue key, which unmarshal injects into the issueKey field.
        Element defectIdElement = doc.createElement(DEFECT_ID);
        if (integration.getIssueKey() != null) {
            defectIdElement.appendChild(doc.createCDATASection(integration.getIssueKey()));
        }
        rootElement.appendChild(defectIdElement);

        Element resolutionElement = doc.createElement(RESOLUTION);
        if (integration.getResolution() != null) {
            resolutionElement.appendChild(doc.createCDATASection(integration.getResolution()));
        }
        rootElement.appendChild(resolutionElement);

        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (integration.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(integration.getDescription()));
        }
        rootElement.appendChild(descriptionElement);

        result = rootElement;
        return result;
    }

    /**
     * A null element yields null. A tag or class mismatch throws IllegalArgumentException, which
     * passes the PersistenceException handler uncaught; the class attribute must equal the
     * ClearQuestResolveDefectIntegration name exactly, so a subclass name written by marshal is
     * refused.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        ClearQuestResolveDefectIntegration result = null;

        if (element != null) {

            try {
                if (!INTEGRATION.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + ClearQuestResolveDefectIntegration.class.getName());
                }

                String className = element.getAttribute(CLASS);
                if (!ClearQuestResolveDefectIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + ClearQuestResolveDefectIntegration.class.getName());
                }

                String name = null;
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }

                String description = null;
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }

                String defectId = null;
                Element defectIdElement = DOMUtils.getFirstChild(element, DEFECT_ID);
                if (defectIdElement != null) {
                    defectId = DOMUtils.getChildText(defectIdElement);
                }

                String resolution = null;
                // An absent child leaves its local value null, and that null is injected like any
                // other value.
                Element resolutionElement = DOMUtils.getFirstChild(element, RESOLUTION);
                if (resolutionElement != null) {
                    resolution = DOMUtils.getChildText(resolutionElement);
                }

                ClassMetaData md = ClassMetaData.get(ClearQuestResolveDefectIntegration.class);
                FieldMetaData fmd = null;
                Class[] types = new Class[] {};
                Object[] args = new Object[] {};
                // Empty type and argument arrays select the no-argument constructor; fields are
                // then filled through metadata rather than setResolution and the other setters.
                result = (ClearQuestResolveDefectIntegration) md.createNewInstance(types, args);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                // The value read from defect-id is stored under the field name issueKey, not under
                // the tag name.
                fmd = md.getFieldMetaData("issueKey");
                fmd.injectValue(result, defectId);

                fmd = md.getFieldMetaData("resolution");
                fmd.injectValue(result, resolution);

            } catch (PersistenceException e) {
                // Metadata and instantiation failures are reported to callers as
                // MarshallingException.
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
