/*
 * Converts a PublisherStepConfig to and from a "step-config" element that carries the config's
 * class name, optional CDATA name and description children, and an optional "associated-object"
 * child. That child wraps the associated object as produced by its own marshaller. unmarshal
 * reverses this: it checks that the named class is a PublisherStepConfig and rebuilds the
 * associated object first. It then constructs the config reflectively around that object and
 * writes name and description straight into its fields. In both directions the associated object
 * is handled by whatever marshaller XMLMarshallerFactory returns for it.
 */
package com.torrotix.anthill3.domain.publisher;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PublisherStepConfigXMLMarshaller
        extends AbstractXMLMarshaller<PublisherStepConfig> {
    private static final long serialVersionUID = 1L;

    public static final String STEP_CONFIG = "step-config";

    private static final String CLASS = "class";

    private static final String NAME = "name";

    private static final String DESCRIPTION = "description";

    private static final String ASSOCIATED_OBJECT = "associated-object";

    private static final Logger log =
            Logger.getLogger(PublisherStepConfigXMLMarshaller.class.getName());

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(Object, Document)
     */
    public Element marshal(PublisherStepConfig o, Document doc)
            throws MarshallingException {
        Element result = null;

        // The parameter is already typed as PublisherStepConfig, so this test fails only for null,
        // in which case null is returned.
        if (o instanceof PublisherStepConfig) {
            PublisherStepConfig stepConfig = o;
            XMLMarshaller marshaller = null;
            result = doc.createElement(STEP_CONFIG);
            result.setAttribute(CLASS, stepConfig.getClass().getName());

            // Create a name element.
            Element nameElement = doc.createElement(NAME);
            // The name and description children are written only for non-null values; when one is
            // absent, unmarshal leaves that value null.
            if (stepConfig.getName() != null) {
                nameElement.appendChild(doc.createCDATASection(stepConfig
                        .getName()));
                result.appendChild(nameElement);
            }

            // Create a description element.
            Element descriptionElement = doc.createElement(DESCRIPTION);
            if (stepConfig.getDescription() != null) {
                descriptionElement.appendChild(doc.createCDATASection(stepConfig
                        .getDescription()));
                result.appendChild(descriptionElement);
            }

            if (stepConfig.getObjectWithStepConfig() != null) {
                marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(
                        stepConfig.getObjectWithStepConfig());

                // The class attribute on the wrapper lets unmarshal pick the marshaller by class
                // before it reads the nested element.
                Element associatedObject = doc.createElement(ASSOCIATED_OBJECT);
                associatedObject.
                    setAttribute(CLASS,
                        stepConfig.getObjectWithStepConfig().getClass().getName());

                Element objectElement = null;
                objectElement = marshaller.marshal(stepConfig.getObjectWithStepConfig(), doc);

                associatedObject.appendChild(objectElement);
                result.appendChild(associatedObject);
            }
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public PublisherStepConfig unmarshal(Element element) throws MarshallingException {
        PublisherStepConfig result = null;

        String name = null;
        String description = null;
        XMLMarshaller marshaller = null;
        Class clazz = null;
        Element childElement = null;

        try {
            if (element != null) {
                String className = element.getAttribute(CLASS);
                // The class is loaded without initialising it and checked before any instance
                // exists, so a class that is not a PublisherStepConfig is rejected with
                // MarshallingException. An unknown name raises ClassNotFoundException, which is
                // wrapped below.
                Class stepConfigClass = Class.forName(className, false,
                        PublisherStepConfigXMLMarshaller.class.getClassLoader());
                if (!PublisherStepConfig.class.isAssignableFrom(stepConfigClass)) {
                    throw new MarshallingException(
                            "XML element cannot be unmarshalled into an instance of "
                                    + PublisherStepConfig.class.getName());
                }

                childElement = DOMUtils.getFirstChild(element, NAME);
                if (childElement != null) {
                    name = DOMUtils.getChildText(childElement);
                }

                childElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                if (childElement != null) {
                    description = DOMUtils.getChildText(childElement);
                }

                log.debug("Step config element:" + element);

                Object associatedObject = null;
                childElement = DOMUtils.getFirstChild(element, ASSOCIATED_OBJECT);
                if (childElement != null) {
                    log.debug("Associated object element: " + childElement);

                    // Unlike the step-config class above, this one-argument form uses the caller's
                    // class loader and initialises the class.
                    clazz = Class.forName(childElement.getAttribute(CLASS));

                    marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(clazz);

                    // Takes the first child element, the single element that marshal puts inside
                    // the wrapper.
                    Element objectElement = DOMUtils.getFirstChildElement(childElement);
                    associatedObject = marshaller.unmarshal(objectElement);
                }

                ClassMetaData md = ClassMetaData.get(stepConfigClass);

                FieldMetaData fmd = null;
                // Describes a constructor with one Object parameter, such as
                // PublisherStepConfig(Object); the argument is null when the XML has no
                // associated-object element.
                Class [] types = { Object.class };
                Object [] args = { associatedObject };

                result = (PublisherStepConfig)md.createNewInstance(types, args);

                // Inject name and description directly into the step config fields.
                fmd = md.getFieldMetaData(NAME);
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData(DESCRIPTION);
                fmd.injectValue(result, description);
            }

            return result;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
    }
}
