/*
 * Stores a BugzillaAddCommentsIntegration as a publisher element and rebuilds it. marshal records
 * the runtime class name as an attribute and writes the name and description as CDATA. It then
 * writes the bug ID pattern, the additional comment and the form-field list through
 * AbstractXMLMarshaller helpers. unmarshal checks the tag and the class attribute and reads each
 * optional child. It then creates an instance through ClassMetaData and sets the fields by name
 * with FieldMetaData instead of calling the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BugzillaAddCommentsIntegrationXMLMarshaller 
        extends AbstractXMLMarshaller {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    
    private static final String BUG_ID_PATTERN = "bug-id-pattern";
    private static final String ADDITIONAL_COMMENT = "additional-comment";
    private static final String ADDITIONAL_FORM_FIELDS = "additional-form-fields";
    private static final String ADDITIONAL_FORM_FIELD = "additional-form-field";
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        
        BugzillaAddCommentsIntegration publisher = (BugzillaAddCommentsIntegration) obj;

        Element rootElement = doc.createElement(PUBLISHER);
        // unmarshal accepts only the exact class name BugzillaAddCommentsIntegration, so an
        // instance of a subclass is written here but rejected when read back.
        rootElement.setAttribute(CLASS, (publisher).getClass().getName());
        
        Element nameElement = doc.createElement(NAME);
        // A null name still produces an empty name element, so data written here always has a name
        // child for unmarshal to find.
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        // The description is handled the same way as the name: a null value gives an empty
        // description element.
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(
                    publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);  
        
        // A null pattern writes no element, so unmarshal reads it back as null.
        appendChildTextElement(rootElement, BUG_ID_PATTERN, publisher.getBugIdPattern());
        
        // A null comment likewise writes no element.
        appendChildTextElement(rootElement, ADDITIONAL_COMMENT, publisher.getAdditionalComment());
        
        List<String> additionalFormFields = publisher.getAdditionalFormFields();
        // The array is sized to the list; for example, two fields give a two-entry array for the
        // additional-form-fields wrapper.
        String[] additionalFormFieldsArray = new String[additionalFormFields.size()];
        additionalFormFields.toArray(additionalFormFieldsArray);
        appendChildTextArrayElement(rootElement, ADDITIONAL_FORM_FIELDS, ADDITIONAL_FORM_FIELD,
                additionalFormFieldsArray);
        
        result = rootElement;
        return result;
    }

    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        // Stays null for a null element, so unmarshal(null) returns null without an exception.
        BugzillaAddCommentsIntegration result = null;
        
        if (element != null) {
            try {
                // These checks throw IllegalArgumentException, which the catch below does not
                // wrap, so it reaches the caller unchanged rather than as a MarshallingException.
                if (!PUBLISHER.equals(element.getTagName()) ) {
                    // TODO:  Log this occurrence
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                                + BugzillaAddCommentsIntegration.class.getName());
                }
    
                String className = element.getAttribute(CLASS);
                // Requires an exact match, so a missing class attribute fails this check as well.
                if (!BugzillaAddCommentsIntegration.class.getName().equals(className)) {
                    // TODO:  Log this occurrence
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                                + BugzillaAddCommentsIntegration.class.getName());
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
                
                // An absent child leaves its value null, and that null is injected below.
                String bugIdPattern = null;
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, BUG_ID_PATTERN);
                if (issueIdPatternElement != null) {
                    bugIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String additionalComment = null;
                Element additionalCommentElement = DOMUtils.getFirstChild(element, ADDITIONAL_COMMENT);
                if (additionalCommentElement != null) {
                    additionalComment = DOMUtils.getChildText(additionalCommentElement);
                }
                
                ClassMetaData md = ClassMetaData.get(BugzillaAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                // The empty type and argument arrays select the no-argument constructor, which
                // also creates the empty additionalFormFields list before it is filled below.
                result = (BugzillaAddCommentsIntegration) md.createNewInstance(types, args);
                
                // These strings must match the declared field names; renaming a field in
                // BugzillaAddCommentsIntegration without updating them breaks unmarshalling.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
    
                fmd = md.getFieldMetaData("bugIdPattern");
                fmd.injectValue(result, bugIdPattern);
                
                fmd = md.getFieldMetaData("additionalComment");
                fmd.injectValue(result, additionalComment);
                
                // Fills the field named additionalFormFields through its FieldMetaData, reading
                // the same wrapper and child tag names that marshal writes.
                injectChildElementTextList(element, ADDITIONAL_FORM_FIELDS, 
                        ADDITIONAL_FORM_FIELD, result, 
                        md.getFieldMetaData("additionalFormFields"));
            }
            catch (PersistenceException e) {
                // Metadata and instantiation failures reach the caller as a MarshallingException.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }

}
