/*
 * Converts a create-issue integration to and from a flat "publisher" XML element, separate from
 * the versioned import/export format, which uses other tag names such as "issue" and "project".
 * marshal records the runtime class name in a class attribute and writes name, description and the
 * four issue fields as child text elements. unmarshal checks the tag, loads metadata for the
 * recorded class, creates an instance with no constructor arguments and injects each child text
 * straight into a named field. Each tag written by marshal needs a matching inject step, and each
 * field name string must match a declared field.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateIssueIntegrationXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String PROJECT_KEY = "project-key";
    private static final String ASSIGNEE = "assignee";
    private static final String SUMMARY = "summary";
    private static final String ISSUE_DESCRIPTION = "issue-description";


    public CreateIssueIntegrationXMLMarshaller() {
        super();
    }


    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        Element result = null;
        
        CreateIssueIntegration pub = (CreateIssueIntegration) obj;
        
        Element pubElement = doc.createElement(PUBLISHER);
        // The runtime class is stored rather than CreateIssueIntegration, so a class attribute
        // that names a subclass makes unmarshal build an instance of that same subclass.
        pubElement.setAttribute(CLASS, pub.getClass().getName());
        appendChildTextElement(pubElement, NAME, pub.getName());
        appendChildTextElement(pubElement, DESCRIPTION, pub.getDescription());
        appendChildTextElement(pubElement, PROJECT_KEY, pub.getProjectKey());
        appendChildTextElement(pubElement, ASSIGNEE, pub.getAssignee());
        appendChildTextElement(pubElement, SUMMARY, pub.getSummary());
        appendChildTextElement(pubElement, ISSUE_DESCRIPTION, pub.getIssueDescription());

        result = pubElement;

        return result;
    }


    public Object unmarshal(Element rootElement)
    throws MarshallingException {
        CreateIssueIntegration result = null;
        
        // A null element yields null instead of an exception.
        if (rootElement != null) {
            try {
                // A wrong tag throws IllegalArgumentException, which is not one of the caught
                // exceptions and so leaves the method unwrapped.
                if (!PUBLISHER.equals(rootElement.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be " +
                            "unmarshalled into an instance of "
                            + CreateIssueIntegration.class.getName());
                }
                
                String className = rootElement.getAttribute(CLASS);
                
                ClassMetaData md = ClassMetaData.get(className);
                
                FieldMetaData fmd = null;
                
                // Empty type and argument arrays select the no-argument constructor of the
                // recorded class.
                Class[] types = new Class[] {};
                Object[] args = new Object[] {};
                
                result = (CreateIssueIntegration) md.createNewInstance(types, args);
                
                // Values are injected through field metadata rather than through setters, so these
                // strings name fields, not XML tags.
                fmd = md.getFieldMetaData("name");
                injectChildElementText(rootElement, NAME, result, fmd);
                
                fmd = md.getFieldMetaData("description");
                injectChildElementText(rootElement, DESCRIPTION, result, fmd);
                
                fmd = md.getFieldMetaData("projectKey");
                injectChildElementText(rootElement, PROJECT_KEY, result, fmd);
                
                fmd = md.getFieldMetaData("assignee");
                injectChildElementText(rootElement, ASSIGNEE, result, fmd);

                fmd = md.getFieldMetaData("summary");
                injectChildElementText(rootElement, SUMMARY, result, fmd);
                
                fmd = md.getFieldMetaData("issueDescription");
                injectChildElementText(rootElement, ISSUE_DESCRIPTION, result, fmd);
            }
            catch (PersistenceException e) {
                // Metadata or instantiation failures and an unknown class name are both wrapped in
                // MarshallingException.
                throw new MarshallingException(e);
            }
            catch (ClassNotFoundException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }

}
