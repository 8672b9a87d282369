/*
 * Converts a ClearQuest defect-report integration to and from a DOM element. marshal emits an
 * integration element carrying the runtime class name, with name, description and
 * defect-id-pattern children. Each child gets a CDATA section only when its value is non-null.
 * unmarshal validates the tag and class attribute and reads each child's text. It then creates the
 * instance through class metadata and injects the three values into fields by name.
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

public class ClearQuestDefectReportIntegrationXMLMarshaller 
extends AbstractXMLMarshaller {
    // Marshalling constants.
    private static final String INTEGRATION = "integration";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DEFECT_ID_PATTERN = "defect-id-pattern";
    
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        
        // A wrong type fails this cast with ClassCastException. A null obj passes the cast but
        // fails at getClass below.
        ClearQuestDefectReportIntegration integration = (ClearQuestDefectReportIntegration) obj;
        
        // Build the new element.
        Element rootElement = doc.createElement(INTEGRATION);
        // The runtime class name goes into the attribute, and unmarshal accepts only the exact
        // ClearQuestDefectReportIntegration name.
        rootElement.setAttribute(CLASS, integration.getClass().getName());
        
        // Every child is appended, even an empty one, so an empty element and an unset value look
        // alike in the output.
        Element nameElement = doc.createElement(NAME);
        if (integration.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(integration.getName()));
        }
        
        rootElement.appendChild(nameElement);
        
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (integration.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(integration.getDescription()));
        }
        
        rootElement.appendChild(descriptionElement);
        
        Element defectIdPatternElement = doc.createElement(DEFECT_ID_PATTERN);
        if (integration.getIssueIdPattern() != null) {
            defectIdPatternElement.appendChild(doc.createCDATASection(integration.getIssueIdPattern()));
        }
        
        rootElement.appendChild(defectIdPatternElement);
        
        result = rootElement;
        
        return result;
    }
    
    public Object unmarshal(Element element) throws MarshallingException {
        ClearQuestDefectReportIntegration result = null;
        
        // A null element returns null without any checks.
        if (element != null) {
            try {
                // These IllegalArgumentExceptions are outside the PersistenceException catch, so
                // they propagate unwrapped.
                if (!INTEGRATION.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be "
                                    + "unmarshalled into an instance of " 
                                    + ClearQuestDefectReportIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                if (!ClearQuestDefectReportIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be "
                                    + "unmarshalled into an instance of " 
                                    + ClearQuestDefectReportIntegration.class.getName());
                }
                
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                // A missing defect-id-pattern child leaves this null, and null is then injected as
                // the pattern.
                String defectIdPattern = null;
                Element defectIdPatternElement = DOMUtils.getFirstChild(element, DEFECT_ID_PATTERN);
                if (defectIdPatternElement != null) {
                    defectIdPattern = DOMUtils.getChildText(defectIdPatternElement);
                }
                
                // Create the instance of the integration.
                ClassMetaData md = ClassMetaData.get(ClearQuestDefectReportIntegration.class);
                FieldMetaData fmd = null;
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                result = (ClearQuestDefectReportIntegration) md.createNewInstance(types, args);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // The XML tag defect-id-pattern maps to the Java field issueIdPattern, not to a
                // field of matching name.
                fmd = md.getFieldMetaData("issueIdPattern");
                fmd.injectValue(result, defectIdPattern);
            }
            catch (PersistenceException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
