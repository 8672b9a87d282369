/*
 * Converts an AccuWorkAddCommentsIntegration to a publisher XML element and back. marshal writes
 * the runtime class name as an attribute, name and description as CDATA, then the bug ID pattern,
 * extra comment and form field list; unmarshal checks the tag and class attribute, reads each
 * child that is present, builds an instance through ClassMetaData and injects the values by field
 * name. A child missing from the XML leaves its value null.
 */
package com.torrotix.anthill3.domain.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals/unmarshals an instance of <code>AccuWorkAddCommentsIntegration</code> to/from a
 * corresponding XML element.
 */
public class AccuWorkAddCommentsIntegrationXMLMarshaller
    extends AbstractXMLMarshaller {

    private static final long serialVersionUID = 1L;
    
    // XML element name constants -------------------------------------------------------

    private static final String PUBLISHER = "publisher";

    /**
     * The value of this attribute must equal the exact AccuWorkAddCommentsIntegration class name
     * for unmarshal to accept the element.
     */
    private static final String CLASS = "class";

    private static final String NAME = "name";

    private static final String DESCRIPTION = "description";
    
    private static final String BUG_ID_PATTERN = "bug-id-pattern";
    
    private static final String ADDITIONAL_COMMENT = "additional-comment";
    
    private static final String ADDITIONAL_FORM_FIELDS = "additional-form-fields";
    private static final String ADDITIONAL_FORM_FIELD  = "additional-form-field";

    // ----------------------------------------------------------------------------------

    /**
     * @see AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        Element result = null;
        
        AccuWorkAddCommentsIntegration publisher =
            (AccuWorkAddCommentsIntegration) obj;

        Element rootElement = doc.createElement(PUBLISHER);

        // getClass gives the runtime type, so a subclass instance writes its own name here, which
        // unmarshal in this class refuses.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());

        Element nameElement = doc.createElement(NAME);

        // A null name still yields an empty name element with only the CDATA content left out; the
        // description is handled the same way.
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);

        Element descriptionElement = doc.createElement(DESCRIPTION);

        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(
                    doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        appendChildTextElement(rootElement, BUG_ID_PATTERN, publisher.getBugIdPattern());
        
        appendChildTextElement(rootElement, ADDITIONAL_COMMENT, publisher.getAdditionalComment());
        
        // Form fields become one additional-form-field child per entry inside
        // additional-form-fields, in list order.
        List additionalFormFields = publisher.getAdditionalFormFields();
        String[] additionalFormFieldsArray = new String[additionalFormFields.size()];
        additionalFormFields.toArray(additionalFormFieldsArray);
        
        appendChildTextArrayElement(rootElement, ADDITIONAL_FORM_FIELDS,
                                    ADDITIONAL_FORM_FIELD, additionalFormFieldsArray);

        result = rootElement;

        return result;
    }

    /**
     * @see AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element)
    throws MarshallingException {
        AccuWorkAddCommentsIntegration result = null;

        // A null element yields a null result rather than an exception.
        if (element != null) {
            try {
                // A wrong tag or class raises IllegalArgumentException, which the catch below does
                // not wrap in MarshallingException, so callers receive it unchanged.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                            + AccuWorkAddCommentsIntegration.class.getName());
                }

                String className = element.getAttribute(CLASS);

                if (!AccuWorkAddCommentsIntegration.class.getName().equals(
                        className)) {
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                                    + AccuWorkAddCommentsIntegration.class.getName());
                }

                // Each optional child is read only if present: for XML without a name child, name
                // stays null and null is injected.
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;

                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }

                Element descriptionElement = DOMUtils.getFirstChild(element,
                        DESCRIPTION);
                String description = null;

                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }

                String bugIdPattern = null;

                Element issueIdPatternElement = DOMUtils.getFirstChild(element,
                        BUG_ID_PATTERN);

                if (issueIdPatternElement != null) {
                    bugIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String additionalComment = null;

                Element additionalCommentElement = DOMUtils.getFirstChild(element,
                            ADDITIONAL_COMMENT);

                if (additionalCommentElement != null) {
                    additionalComment = DOMUtils.getChildText(additionalCommentElement);
                }
                
                ClassMetaData md = ClassMetaData.get(AccuWorkAddCommentsIntegration.class);
                FieldMetaData fmd = null;
                
                Class[] types = new Class[0];
                Object[] args = new Object[0];

                // The empty type and argument arrays ask ClassMetaData for the no-argument
                // constructor.
                result = (AccuWorkAddCommentsIntegration)md.createNewInstance(types, args);

                // Values are injected by field name instead of being passed to setBugIdPattern and
                // the other setters, so these string keys must stay in step with the declared
                // field names.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("bugIdPattern");
                fmd.injectValue(result, bugIdPattern);
                
                fmd = md.getFieldMetaData("additionalComment");
                fmd.injectValue(result, additionalComment);
                
                // The form field list goes to the inherited injectChildElementTextList with the
                // same wrapper and item names that marshal writes, plus the additionalFormFields
                // field metadata.
                injectChildElementTextList(element, ADDITIONAL_FORM_FIELDS,
                        ADDITIONAL_FORM_FIELD, result, 
                        md.getFieldMetaData("additionalFormFields"));
            }
            catch (PersistenceException e) {
                // Persistence failures from metadata lookup, instantiation or injection are
                // wrapped so the method only declares MarshallingException.
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
