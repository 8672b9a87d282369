/*
 * Converts a comments-adding integration to and from a DOM element named "integration", with the
 * concrete class name in a "class" attribute. marshal writes five children in a fixed order: name,
 * description, issue id pattern, additional comment and project name. Each child is always present
 * and holds a CDATA section only when its value is non-null. unmarshal checks the tag and class,
 * reads each child's text, creates an instance through ClassMetaData and injects the five values
 * into fields by name.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerAddCommentsIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    
    /**
     * These tag names must agree between marshal and unmarshal. They differ from the "comment" and
     * "issue-pattern" tags used by the importer-exporter in this package, so the two XML formats
     * use separate names for the same fields.
     */
    private static final String INTEGRATION = "integration";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ISSUE_ID_PATTERN = "issue-id-pattern";
    private static final String ADDITIONAL_COMMENT = "additional-comment";
    private static final String PROJECT_NAME = "project-name";
    
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        TrackerAddCommentsIntegration integration = (TrackerAddCommentsIntegration)obj;
        
        Element rootElement = doc.createElement(INTEGRATION);
        // getClass() records the runtime class. unmarshal accepts only the exact
        // TrackerAddCommentsIntegration name, so an element written for a subclass instance is
        // refused when read back.
        rootElement.setAttribute(CLASS, integration.getClass().getName());
        
        Element nameElement = doc.createElement(NAME);
        // An element is appended even for a null value, so every output carries all five children
        // in the same order.
        if (integration.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(integration.getName()));
        }
        rootElement.appendChild(nameElement);
        
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (integration.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(integration.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        Element issueIdPatternElement = doc.createElement(ISSUE_ID_PATTERN);
        if (integration.getIssueIdPattern() != null) {
            issueIdPatternElement.appendChild(doc.createCDATASection(integration.getIssueIdPattern()));
        }
        rootElement.appendChild(issueIdPatternElement);
        
        Element additionalCommentElement = doc.createElement(ADDITIONAL_COMMENT);
        if (integration.getAdditionalComment() != null) {
            additionalCommentElement.appendChild(doc.createCDATASection(integration.getAdditionalComment()));
        }
        rootElement.appendChild(additionalCommentElement);
        
        Element projectNameElement = doc.createElement(PROJECT_NAME);
        if (integration.getProjectName() != null) {
            projectNameElement.appendChild(doc.createCDATASection(integration.getProjectName()));
        }
        rootElement.appendChild(projectNameElement);
        
        result = rootElement;
        return result;
    }
    
    public Object unmarshal(Element element)
            throws MarshallingException {
        
        TrackerAddCommentsIntegration result = null;

        // A null element gives a null result rather than an exception.
        if (element != null) {
            try {
                // A wrong tag or class name throws IllegalArgumentException. The catch below
                // handles only PersistenceException, so this reaches the caller unwrapped.
                if (!INTEGRATION.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + TrackerAddCommentsIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                if (!TrackerAddCommentsIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + TrackerAddCommentsIntegration.class.getName());
                }
                
                // A missing child leaves its value null; a present child is read with
                // getChildText.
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
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, ISSUE_ID_PATTERN);
                if (issueIdPatternElement != null) {
                    issueIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String additionalComment = null;
                Element additionalCommentElement = DOMUtils.getFirstChild(element, ADDITIONAL_COMMENT);
                if (additionalCommentElement != null) {
                    additionalComment = DOMUtils.getChildText(additionalCommentElement);
                }
                
                String projectName = null;
                Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }
                
                // The instance comes from the no-argument constructor (empty type and argument
                // arrays). Values are then placed through field metadata instead of the class
                // setters, so those setters' isEqual checks and setDirty calls do not run here.
                ClassMetaData md = ClassMetaData.get(TrackerAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                result = (TrackerAddCommentsIntegration) md.createNewInstance(types, args);
                
                // Lookups go by field name. For example, "projectName" must match the field
                // declared in TrackerIntegration, so renaming that field breaks this step.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("issueIdPattern");
                fmd.injectValue(result, issueIdPattern);
                
                fmd = md.getFieldMetaData("additionalComment");
                fmd.injectValue(result, additionalComment);
                
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);
            }
            catch (PersistenceException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
}
