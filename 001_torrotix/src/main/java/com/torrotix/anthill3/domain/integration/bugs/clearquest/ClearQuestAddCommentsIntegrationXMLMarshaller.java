/*
 * Converts a ClearQuest add-comments integration to and from a DOM element. marshal writes an
 * integration element carrying the runtime class name and four children: name, description,
 * defect-id-pattern and additional-comment. Each child holds a CDATA section when its value is
 * set. unmarshal checks the tag and class attribute and reads each child's text. It then builds
 * the instance through class metadata and injects the four values into fields by name. Both
 * methods share the tag and attribute names held in the constants.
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

public class ClearQuestAddCommentsIntegrationXMLMarshaller
extends AbstractXMLMarshaller {
    // Marshalling constants.
    private static final String INTEGRATION = "integration";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String DEFECT_ID_PATTERN = "defect-id-pattern";
    private static final String ADDITIONAL_COMMENT = "additional-comment";

    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;

        // Any other type fails this cast with ClassCastException. A null obj passes the cast, then
        // fails with NullPointerException at getClass below.
        ClearQuestAddCommentsIntegration integration = (ClearQuestAddCommentsIntegration) obj;

        // Build the new element.
        Element rootElement = doc.createElement(INTEGRATION);
        // The runtime class is recorded here, while unmarshal accepts only the exact
        // ClearQuestAddCommentsIntegration name, so the two must agree.
        rootElement.setAttribute(CLASS, integration.getClass().getName());

        // The child element is appended even when the value is null, so its presence alone does
        // not show that a value was set.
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

        // Additional-comment is the one child this marshaller writes beyond the three used by the
        // defect-report marshaller.
        Element additionalCommentElement = doc.createElement(ADDITIONAL_COMMENT);
        if (integration.getAdditionalComment() != null) {
            additionalCommentElement.appendChild(doc.createCDATASection(integration.getAdditionalComment()));
        }
        rootElement.appendChild(additionalCommentElement);

        result = rootElement;

        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        ClearQuestAddCommentsIntegration result = null;

        // A null element skips all parsing, and null is returned rather than an exception thrown.
        if (element != null) {
            try {
                // The tag and class checks throw IllegalArgumentException, which the
                // PersistenceException catch below does not wrap, so callers get it as it is.
                if (!INTEGRATION.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be "
                            + "unmarshalled into an instance of " 
                            + ClearQuestAddCommentsIntegration.class.getName());
                }

                // A missing attribute or a different class name, such as a subclass name, fails
                // this equality check.
                String className = element.getAttribute(CLASS);
                if (!ClearQuestAddCommentsIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be "
                            + "unmarshalled into an instance of " 
                            + ClearQuestAddCommentsIntegration.class.getName());
                }

                // Each child is optional; when getFirstChild finds none, the matching local
                // variable stays null and null is injected.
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

                String issueIdPattern = null;
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, DEFECT_ID_PATTERN);
                if (issueIdPatternElement != null) {
                    issueIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String additionalComment = null;
                Element additionalCommentElement = DOMUtils.getFirstChild(element, ADDITIONAL_COMMENT);
                if (additionalCommentElement != null) {
                    additionalComment = DOMUtils.getChildText(additionalCommentElement);
                }
                
                // Create the instance of the integration.
                ClassMetaData md = ClassMetaData.get(ClearQuestAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                
                result = (ClearQuestAddCommentsIntegration) md.createNewInstance(types, args);
                
                // These strings are Java field names, not XML tags; for example, the
                // defect-id-pattern text goes into the field issueIdPattern.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("issueIdPattern");
                fmd.injectValue(result, issueIdPattern);
                
                fmd = md.getFieldMetaData("additionalComment");
                fmd.injectValue(result, additionalComment);
            }
            catch (PersistenceException e) {
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
