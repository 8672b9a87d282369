/*
 * Converts a resolve-issue integration to and from a flat "publisher" XML element, separate from
 * the versioned import/export format. marshal records the runtime class name and writes name,
 * description, issue key, id pattern and change-set property as child text elements. unmarshal
 * checks the tag, creates an instance of the recorded class with no constructor arguments and
 * injects each child text directly into a field declared in ResolveIssueIntegration. Renaming one
 * of those fields therefore requires changing the matching string here.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResolveIssueIntegrationXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ISSUE_KEY = "issue-key";
    private static final String ISSUE_ID_PATTERN = "issue-id-pattern";
    private static final String CHANGE_SET_PROPERTY = "change-set-property";


    public ResolveIssueIntegrationXMLMarshaller() {
        super();
    }


    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        ResolveIssueIntegration pub = (ResolveIssueIntegration) obj;
        
        Element pubElement = doc.createElement(PUBLISHER);
        // The runtime class is stored so that unmarshal recreates the same concrete subclass;
        // ResolveIssueIntegration itself is abstract and cannot be instantiated.
        pubElement.setAttribute(CLASS, pub.getClass().getName());
        appendChildTextElement(pubElement, NAME, pub.getName());
        appendChildTextElement(pubElement, DESCRIPTION, pub.getDescription());
        appendChildTextElement(pubElement, ISSUE_KEY, pub.getIssueKey());
        appendChildTextElement(pubElement, ISSUE_ID_PATTERN, pub.getIssueIdPattern());
        appendChildTextElement(pubElement, CHANGE_SET_PROPERTY, pub.getChangeSetPropertyName());

        return pubElement;
    }


    public Object unmarshal(Element rootElement)
    throws MarshallingException {
        ResolveIssueIntegration result = null;
        
        // A null element gives a null result, while a tag other than publisher throws an
        // IllegalArgumentException that is not wrapped.
        if (rootElement != null) {
            try {
                if (!PUBLISHER.equals(rootElement.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be " +
                            "unmarshalled into an instance of "
                            + ResolveIssueIntegration.class.getName());
                }
                
                String className = rootElement.getAttribute(CLASS);
                
                ClassMetaData md = ClassMetaData.get(className);
                
                FieldMetaData fmd = null;
                
                Class[] types = new Class[] {};
                Object[] args = new Object[] {};
                
                // Empty type and argument arrays select the no-argument constructor.
                result = (ResolveIssueIntegration) md.createNewInstance(types, args);
                
                fmd = md.getFieldMetaData("name");
                injectChildElementText(rootElement, NAME, result, fmd);
                
                fmd = md.getFieldMetaData("description");
                injectChildElementText(rootElement, DESCRIPTION, result, fmd);
                
                fmd = md.getFieldMetaData("issueKey");
                injectChildElementText(rootElement, ISSUE_KEY, result, fmd);
                
                // The field is issuePattern, not issueIdPattern: the XML tag "issue-id-pattern"
                // follows the getter name, while injection needs the declared field name.
                fmd = md.getFieldMetaData("issuePattern");
                injectChildElementText(rootElement, ISSUE_ID_PATTERN, result, fmd);
                
                fmd = md.getFieldMetaData("changeSetPropertyName");
                injectChildElementText(rootElement, CHANGE_SET_PROPERTY, result, fmd);
            }
            catch (PersistenceException e) {
                // Metadata, instantiation and class-loading failures all surface as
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
