/*
 * Converts a TrackerResolveIssueIntegration to and from a publisher XML element with five
 * children: name, description, issue id, state and project name. marshal writes each value as
 * CDATA in its own child element. unmarshal checks the tag and the class attribute, then reads the
 * same children. It builds the instance through ClassMetaData with the no-argument constructor and
 * sets its fields directly by name rather than through setters.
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

public class TrackerResolveIssueIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    // constants
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    /**
     * issue-id and state carry the issueId and status fields; unmarshal maps the XML name state
     * onto the field status explicitly. marshal and unmarshal share these names, so renaming one
     * changes the stored format for both.
     */
    private static final String ISSUE_ID = "issue-id";
    private static final String STATE = "state";
    private static final String PROJECT_NAME = "project-name";
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        TrackerResolveIssueIntegration publisher = (TrackerResolveIssueIntegration) obj;
        
        //
        // Root element
        //
        Element rootElement = doc.createElement(PUBLISHER);
        // The runtime class name is written. A subclass instance would therefore carry its own
        // name and be rejected by unmarshal, which accepts only this exact class.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());
        
        //
        // Name
        //
        Element nameElement = doc.createElement(NAME);
        // A null value leaves the element empty instead of omitting it, so every marshalled
        // publisher has all five children. The same pattern repeats for each field below.
        if (publisher.getName() != null) {
            // CDATA keeps markup characters in the text from being parsed as XML.
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        //
        // Description
        //
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        //
        // Issue id
        //
        Element issueIdPatternElement = doc.createElement(ISSUE_ID);
        if (publisher.getIssueId() != null) {
            issueIdPatternElement.appendChild(doc.createCDATASection(publisher.getIssueId()));
        }
        rootElement.appendChild(issueIdPatternElement);
        
        //
        // state
        //
        Element stateElement = doc.createElement(STATE);
        if (publisher.getStatus() != null) {
            stateElement.appendChild(doc.createCDATASection(publisher.getStatus()));
        }
        rootElement.appendChild(stateElement);
        
        //
        // project-name
        //
        Element projectNameElement = doc.createElement(PROJECT_NAME);
        if (publisher.getProjectName() != null) {
            projectNameElement.appendChild(doc.createCDATASection(publisher.getProjectName()));
        }
        rootElement.appendChild(projectNameElement);
        
        result = rootElement;
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        TrackerResolveIssueIntegration result = null;
        
        // A null element returns null instead of throwing.
        if (element != null) {
            try {
                // The IllegalArgumentException thrown by these checks is not a
                // PersistenceException. It passes through the catch below unchanged rather than as
                // a MarshallingException.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " 
                            + TrackerResolveIssueIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                // Only the exact class name matches; a subclass name or a missing attribute fails
                // this check.
                if (!TrackerResolveIssueIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " 
                            + TrackerResolveIssueIntegration.class.getName());
                }
                
                // A missing child leaves its value null, so partial XML still unmarshals with
                // those fields unset.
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
                
                String issueId = null;
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, ISSUE_ID);
                if (issueIdPatternElement != null) {
                    issueId = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String state = null;
                Element stateElement = DOMUtils.getFirstChild(element, STATE);
                if (stateElement != null) {
                    state = DOMUtils.getChildText(stateElement);
                }
                
                String projectName = null;
                Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }
                
                ClassMetaData md = ClassMetaData.get(TrackerResolveIssueIntegration.class);
                FieldMetaData fmd = null;
                // Empty type and argument arrays select the no-argument constructor.
                Class[] types = new Class[0];
                Object[] args = new Object[0];

                result = (TrackerResolveIssueIntegration) md.createNewInstance(types, args);
                
                // Values are injected by field name, not through setters. These strings must match
                // the field names declared in TrackerResolveIssueIntegration.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("issueId");
                fmd.injectValue(result, issueId);
                
                // The XML state value goes into the status field.
                fmd = md.getFieldMetaData("status");
                fmd.injectValue(result, state);

                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);            

            }
            catch (PersistenceException e) {
                // Failures while creating the instance or injecting its fields are rethrown
                // wrapped in MarshallingException.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
