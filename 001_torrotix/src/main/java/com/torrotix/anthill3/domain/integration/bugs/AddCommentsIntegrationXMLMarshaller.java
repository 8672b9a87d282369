/*
 * Marshals an AddCommentsIntegration to a publisher element and back. This is a second XML form
 * with its own tag names, for example issue-id-pattern where the importer-exporter uses
 * issue-pattern. marshal writes the concrete class name as an attribute and each setting as a
 * child text element. unmarshal looks up class metadata by that name, creates an instance with no
 * constructor arguments, and injects name, description and the three text settings into the fields
 * that the metadata names. It then sets the fail mode from its constant name.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddCommentsIntegrationXMLMarshaller<T extends AddCommentsIntegration<T>>
extends AbstractXMLMarshaller<T> {

    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ISSUE_ID_PATTERN = "issue-id-pattern";
    private static final String CHANGE_SET_PROPERTY = "change-set-property";
    private static final String ADDITIONAL_COMMENT = "additional-comment";
    private static final String FAIL_MODE = "fail-mode";
    
    public Element marshal(T integration,
                           Document doc)
    throws MarshallingException {
        
        Element rootElement = doc.createElement(PUBLISHER);
        rootElement.setAttribute(CLASS, integration.getClass().getName());
        appendChildTextElement(rootElement, NAME, integration.getName());
        appendChildTextElement(rootElement, DESCRIPTION, integration.getDescription());
        appendChildTextElement(rootElement, ISSUE_ID_PATTERN, integration.getIssueIdPattern());
        appendChildTextElement(rootElement, CHANGE_SET_PROPERTY, integration.getChangeSetPropertyName());
        appendChildTextElement(rootElement, ADDITIONAL_COMMENT, integration.getAdditionalComment());
        // unmarshal expects this element's text to be an exact FailMode constant name, because
        // FailMode.valueOf rejects anything else.
        appendChildTextElement(rootElement, FAIL_MODE, integration.getFailMode());
        
        return rootElement;
    }


    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
    throws MarshallingException {

        T result = null;
        
        try {
            // A null element returns null rather than throwing.
            if (element != null) {
                if (PUBLISHER.equals(element.getTagName())) {

                    // The class attribute written by marshal decides which concrete subtype is
                    // created. A class that cannot be found ends as a MarshallingException through
                    // the ClassNotFoundException handler.
                    String className = element.getAttribute(CLASS);
    
                    ClassMetaData<? extends T> md = (ClassMetaData<? extends T>) ClassMetaData.get(className);
                    FieldMetaData fmd = null;
    
                    result = (T) md.createNewInstance(new Class[0]);
    
                    // Each lookup uses the Java field name, not the XML tag. Renaming a field
                    // breaks unmarshalling unless the string here changes with it.
                    fmd = md.getFieldMetaData("name");
                    injectChildElementText(element, NAME, result, fmd);
    
                    fmd = md.getFieldMetaData("description");
                    injectChildElementText(element, DESCRIPTION, result, fmd);
    
                    fmd = md.getFieldMetaData("issueIdPattern");
                    injectChildElementText(element, ISSUE_ID_PATTERN, result, fmd);
    
                    fmd = md.getFieldMetaData("changeSetPropertyName");
                    injectChildElementText(element, CHANGE_SET_PROPERTY, result, fmd);
    
                    fmd = md.getFieldMetaData("additionalComment");
                    injectChildElementText(element, ADDITIONAL_COMMENT, result, fmd);

                    String failMode = DOMUtils.getFirstChildText(element, FAIL_MODE);
                    if (failMode != null) {
                        // Assigned straight to the package-private field, so setFailMode and its
                        // setDirty call are skipped. A missing element keeps FAIL_FAST. An unknown
                        // name throws IllegalArgumentException, which neither catch clause wraps.
                        result.failMode = AddCommentsIntegration.FailMode.valueOf(failMode);
                    }
                }
                else {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + AddCommentsIntegration.class.getName());
                }
            }
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    
        return result;
    }
}
