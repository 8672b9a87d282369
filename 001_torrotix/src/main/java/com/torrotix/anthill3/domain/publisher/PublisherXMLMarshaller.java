package com.torrotix.anthill3.domain.publisher;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PublisherXMLMarshaller
        extends AbstractXMLMarshaller {
    private static final String PUBLISHER = "publisher";

    private static final String CLASS = "class";

    private static final String NAME = "name";

    private static final String DESCRIPTION = "description";

    /**
     * Marshal the provided Publisher into an XML Element
     * 
     * @param o
     *            The object that is a Publisher
     * @param doc
     *            The document whose createElement method will be used as a
     *            factory
     * @return The newly created Element that represents the Publisher, or
     *         null if the object is not a Publisher instance
     */
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        Element result = null;

        if (o instanceof Publisher) {
            Publisher publisher = (Publisher)o;
            Element rootElement = doc.createElement(PUBLISHER);
            rootElement.setAttribute(CLASS, publisher.getClass().getName());
            Element nameElement = doc.createElement(NAME);
            if (publisher.getName() != null) {
                nameElement.appendChild(doc.createTextNode(publisher
                        .getName()));
            }
            rootElement.appendChild(nameElement);
            Element descriptionElement = doc.createElement(DESCRIPTION);
            String description = publisher.getDescription();
            if (description != null) {
                descriptionElement.appendChild(doc.createTextNode(description));
            }
            rootElement.appendChild(descriptionElement);
            result = rootElement;
        }
        return result;
    }

    /**
     * Factory that instantiates a publisher with the provided class name string
     * 
     * @param className
     *            The value of the class attribute within the provided XML
     *            element
     * @return A new publisher instance
     * @throws MarshallingException
     *             A problem occurred while instantiating the new instance
     */
    protected Publisher createPublisher(String className)
            throws MarshallingException {
        Publisher publisher = null;

        try {
            Class publisherClass = Class.forName(className, false,
                    PublisherXMLMarshaller.class.getClassLoader());

            if (!Publisher.class.isAssignableFrom(publisherClass)) {
                throw new MarshallingException(
                        "XML element cannot be unmarshalled into an instance of "
                                + Publisher.class.getName());
            }

            publisher = (Publisher)publisherClass.newInstance();

            return publisher;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(
                    "XML element cannot be unmarshalled into an instance of "
                            + Publisher.class.getName(), e);
        }
        catch (InstantiationException e) {
            throw new MarshallingException(
                    "XML element cannot be unmarshalled into an instance of "
                            + Publisher.class.getName(), e);
        }
        catch (IllegalAccessException e) {
            throw new MarshallingException(
                    "XML element cannot be unmarshalled into an instance of "
                            + Publisher.class.getName(), e);
        }
    }

    /**
     * Unmarshal the provided element into an Object (Publisher) instance
     * 
     * @param element
     *            The DOM element that should be unmarshaled into a Publisher
     *            instance
     * @return An instance of a Publisher concrete class, or null if the
     *         element is null
     * @throws MarshallingException
     *             Could not create new instance of Publisher
     */
    public Object unmarshal(Element element)
            throws MarshallingException {
        Publisher result = null;

        if (element != null) {
            String className = element.getAttribute(CLASS);
            result = createPublisher(className);

            result.name = DOMUtils.getFirstChildText(element, NAME);
            result.description = DOMUtils.getFirstChildText(element, DESCRIPTION);
        }

        return result;
    }
}
