/*
 * Converts a RallyBuildStatusIntegration to a publisher XML element and back, using CDATA sections
 * for string values and a plain text node for the success flag. marshal always writes name,
 * description and is-success, but writes build-definition-id, duration, message and label only
 * when they are non-null. unmarshal checks the root tag and reads each child if it is present. It
 * then creates an instance of the class named in the class attribute through ClassMetaData and
 * injects every value by field name. As a result, a null or absent string reads back as null and
 * an absent flag reads back as false.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RallyBuildStatusIntegrationXMLMarshaller
extends AbstractXMLMarshaller {

    /**
     * marshal and unmarshal share these element and attribute names, so changing one changes both
     * the written format and the accepted format.
     */
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String BUILD_DEFINITION_ID = "build-definition-id";
    private static final String DURATION = "duration";
    private static final String IS_SUCCESS = "is-success";
    private static final String MESSAGE = "message";
    private static final String LABEL = "label";

    public RallyBuildStatusIntegrationXMLMarshaller() {
    } // end constructor

    public Element marshal(Object obj, Document doc)
        throws MarshallingException
    {
        Element result = null;

        RallyBuildStatusIntegration publisher = (RallyBuildStatusIntegration)obj;

        Element rootElement = doc.createElement(PUBLISHER);
        // Recording the runtime class lets unmarshal recreate a subclass instance rather than
        // always the base type.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());

        Element nameElement = doc.createElement(NAME);
        // An unset name still produces an empty name element; only its CDATA content is skipped,
        // and the same holds for description.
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

        Element buildDefinitionElement = doc.createElement(BUILD_DEFINITION_ID);
        // Here the element itself is appended only inside the null check, so a null id leaves no
        // build-definition-id element at all; unmarshal then finds no child and injects null.
        if (publisher.getBuildDefinitionId() != null) {
            buildDefinitionElement.appendChild(
                    doc.createCDATASection(publisher.getBuildDefinitionId()));
            rootElement.appendChild(buildDefinitionElement);
        }

        Element durationElement = doc.createElement(DURATION);
        if (publisher.getDuration() != null) {
            durationElement.appendChild(
                    doc.createCDATASection(publisher.getDuration()));
            rootElement.appendChild(durationElement);
        }

        Element isSuccessElement = doc.createElement(IS_SUCCESS);
        // The flag is written as a text node giving "true" or "false", so it needs no null check.
        isSuccessElement.appendChild(
                doc.createTextNode(String.valueOf(publisher.isSuccess())));
        rootElement.appendChild(isSuccessElement);

        Element messageElement = doc.createElement(MESSAGE);
        if (publisher.getMessage() != null) {
          messageElement.appendChild(
                  doc.createCDATASection(publisher.getMessage()));
          rootElement.appendChild(messageElement);
        }

        Element labelElement = doc.createElement(LABEL);
        if (publisher.getLabel() != null) {
          labelElement.appendChild(
                  doc.createCDATASection(publisher.getLabel()));
          rootElement.appendChild(labelElement);
        }

        result = rootElement;
        return result;
    } // end marshal()

    public Object unmarshal(Element element)
        throws MarshallingException
    {
        RallyBuildStatusIntegration result = null;

        // A null element skips all parsing, and the method returns null.
        if (element != null) {
            try {
                // A wrong root tag throws IllegalArgumentException, which is not among the caught
                // types, so it leaves unwrapped rather than as a MarshallingException.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException(
                            "XML element cannot be unmarshalled into an instance of "
                            + RallyBuildStatusIntegration.class.getName());
                }

                // get the class the value should be
                String className = element.getAttribute(CLASS);

                // get the name from the DOM
                String name = null;
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }

                // get the description from the DOM
                String description = null;
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }

                // get the buildDefinitionId from the DOM
                String buildDefinitionId = null;
                Element buildDefinitionIdElement = DOMUtils.getFirstChild(element, BUILD_DEFINITION_ID);
                if (buildDefinitionIdElement != null) {
                    buildDefinitionId = DOMUtils.getChildText(buildDefinitionIdElement);
                }
                
                // get the duration from the DOM
                String duration = null;
                Element durationElement = DOMUtils.getFirstChild(element, DURATION);
                if (durationElement != null) {
                    duration = DOMUtils.getChildText(durationElement);
                }

                // get the isSuccess flag from the DOM
                Boolean isSuccess = Boolean.FALSE;
                Element isSuccessElement = DOMUtils.getFirstChild(element, IS_SUCCESS);
                if (isSuccessElement != null) {
                    // Boolean.valueOf gives TRUE only for the text "true", ignoring case, so a
                    // written "false" or any other text reads back as FALSE, the same as a missing
                    // element.
                    isSuccess = Boolean.valueOf(DOMUtils.getChildText(isSuccessElement));
                }
                
                // get the message from the DOM
                String message = null;
                Element messageElement = DOMUtils.getFirstChild(element, MESSAGE);
                if (messageElement != null) {
                  message = DOMUtils.getChildText(messageElement);
                }

                // get the label from the DOM
                String label = null;
                Element labelElement = DOMUtils.getFirstChild(element, LABEL);
                if (labelElement != null) {
                  label = DOMUtils.getChildText(labelElement);
                }

                // ClassMetaData is looked up from the recorded class name, so a marshalled
                // subclass comes back as that subclass; the cast on creation still requires it to
                // be a RallyBuildStatusIntegration.
                ClassMetaData md      = ClassMetaData.get(className);
                FieldMetaData fmd     = null;
                // Empty parameter-type and argument arrays are passed, so no constructor arguments
                // are supplied.
                Class [] types        = new Class[0];
                Object [] args        = new Object[0];

                result = (RallyBuildStatusIntegration) md.createNewInstance(types, args);

                // Values are injected by field name rather than through the setters. Each string
                // must therefore match a declared field name exactly, as buildDefinitionId,
                // duration, isSuccess, message and label do in RallyBuildStatusIntegration.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);

                fmd = md.getFieldMetaData("buildDefinitionId");
                fmd.injectValue(result, buildDefinitionId);
                
                fmd = md.getFieldMetaData("duration");
                fmd.injectValue(result, duration);
                
                fmd = md.getFieldMetaData("isSuccess");
                // The value injected here is a Boolean object and is never null, because it starts
                // as FALSE.
                fmd.injectValue(result, isSuccess);

                fmd = md.getFieldMetaData("message");
                fmd.injectValue(result, message);

                fmd = md.getFieldMetaData("label");
                fmd.injectValue(result, label);
            }
            catch(PersistenceException e) {
                // PersistenceException and ClassNotFoundException from the metadata calls are both
                // rewrapped as MarshallingException, the only checked type this method declares.
                throw new MarshallingException(e);
            }
            catch(ClassNotFoundException e) {
                throw new MarshallingException(e);
            }
        }
        return result;
    } // end unmarshal()

} // end class RallyBuildStatusIntegrationXMLMarshaller
