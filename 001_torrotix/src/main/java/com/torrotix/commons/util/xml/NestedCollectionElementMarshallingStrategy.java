/*
 * Converts an annotated collection property of an object to and from XML: a wrapper element whose
 * children are the collection's items. When marshalling, an item is written by the XMLMarshaller
 * registered for its class only when both the declared item type and the item's own class are
 * marshallable; any other item becomes a nestedName element holding CDATA text from the item
 * strategy. When unmarshalling, a child with a "class" attribute, or any child when the item type
 * is marshallable, is read by a marshaller; otherwise its text is converted by the item strategy.
 * Non-null results are gathered into a list that is set on the target once, at the end. Names,
 * item type and item strategy class all come from the target's XMLNestedCollectionElement
 * annotation.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NestedCollectionElementMarshallingStrategy
    extends AbstractMarshallingStrategy {

    /**
     * {@inheritDoc}
     */
    @Override
    public void marshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {

        try {
            // The cast assumes the caller passes a collection target; a ClassCastException is a
            // RuntimeException and so leaves the catch block unwrapped.
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLNestedCollectionElement annotation = (XMLNestedCollectionElement)target.getAnnotation();
            // A fresh strategy instance is created on every call, which needs an accessible
            // no-argument constructor; reflective failures here are wrapped in a
            // MarshallingException below.
            ItemMarshallingStrategy itemMarshallingStrategy =
                (ItemMarshallingStrategy) annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();
            // Computed once from the declared item type: if it is false, every item is written as
            // text, even one whose own class is marshallable.
            boolean marshalAsElements = isMarshallable(itemType);

            Object value = target.get(o);
            // A null collection writes nothing, not even the wrapper, while an empty collection
            // writes an empty wrapper element.
            if (value != null) {
                // Create the XML document pieces we need
                Document doc = rootElement.getOwnerDocument();
                Element element = doc.createElement(annotation.name());

                // Items are taken through the target's iterator over the owning object rather than
                // from the value read above.
                Iterator it = target.iterator(o);
                while (it.hasNext()) {
                    Object collectionValue = it.next();
                    boolean isMarshaled = false;

                    if (marshalAsElements && isMarshallable(collectionValue.getClass())) {
                        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(
                            collectionValue.getClass());
                        Element child = marshaller.marshal(collectionValue, doc);
                        element.appendChild(child);

                        // Mark this value as written so it is not also written as a string
                        isMarshaled = true;
                    }

                    // If the value is not written as elements then write it as a string
                    if (!isMarshaled) {
                        // Text items are wrapped in CDATA, so characters such as '<' or '&' in the
                        // converted string need no escaping.
                        Element child = doc.createElement(annotation.nestedName());

                        String collectionValueStr = itemMarshallingStrategy.convertToString(collectionValue);
                        CDATASection cdataSection = doc.createCDATASection(collectionValueStr);
                        child.appendChild(cdataSection);

                        element.appendChild(child);
                    }
                }

                // The wrapper is attached only after every item is written, so a failure partway
                // through leaves rootElement without a partial wrapper.
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            // Runtime and marshalling exceptions are rethrown unchanged, so only other checked
            // exceptions, such as reflection or class-loading failures, get the wrapping message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }

            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Unmarshals the element with the marshaller for the given class and adds the result to the items.
     */
    protected void unmarshallElementWithClass(Element element, Class clazz,
        AnnotatedCollectionTarget target, Collection items)
        throws MarshallingException
    {
        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(clazz);
        // A null result from the marshaller is dropped by addItemToTarget rather than added to the
        // list.
        Object value = marshaller.unmarshal(element);
        addItemToTarget(target, value, items);
    }

    /**
     * Adds the value to the items unless it is null.
     */
    protected void addItemToTarget(AnnotatedCollectionTarget target, Object value, Collection items)
        throws MarshallingException
    {
        if (value != null) {
            // Items go into the temporary list, not onto the object, so the property is replaced
            // only once all children have been read.
            target.add(value, items);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unmarshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {

        try {
            AnnotatedCollectionTarget target = (AnnotatedCollectionTarget) t;
            XMLNestedCollectionElement annotation = (XMLNestedCollectionElement)target.getAnnotation();
            ItemMarshallingStrategy itemStrategy =
                (ItemMarshallingStrategy) annotation.itemStrategy().newInstance();
            Class itemType = annotation.itemType();

            // Find the overall content
            Element element = DOMUtils.getFirstChild(rootElement, annotation.name());
            if (element != null) {
                // Retrieve the list of values all values will be child elements
                List childElements = DOMUtils.getChildElementList(element);
                // When there is no child list, the property keeps its current value; an empty list
                // still sets an empty collection.
                if (childElements != null) {
                    // Collect information from the entries and unmarshall them
                    Collection items = new ArrayList();

                    for (Element childElement : (List<Element>)childElements) {
                        String childElementClassName = childElement.getAttribute("class");

                        // If the class attribute is set, unmarshall as an object
                        if (!StringUtil.isEmpty(childElementClassName)) {
                            // Passing false loads the class without running its static
                            // initializers, using this class's own loader.
                            Class childElementClass = Class.forName(childElementClassName, false,
                                NestedCollectionElementMarshallingStrategy.class.getClassLoader());
                            // For example, an item type of Number with class="java.lang.String"
                            // fails here, and the exception aborts the whole unmarshal, so no
                            // items are set.
                            if (!itemType.isAssignableFrom(childElementClass)) {
                                throw new MarshallingException("Class '" + childElementClassName
                                    + "' is not of item type '" + itemType.getName() + "'");
                            }
                            unmarshallElementWithClass(childElement, childElementClass, target, items);
                        }
                        // If the item type is marshallable, unmarshall as an object
                        else if (isMarshallable(itemType)) {
                            unmarshallElementWithClass(childElement, itemType, target, items);
                        }

                        // If it is not a class and not marshallable then read the value from text
                        else {
                            String textContent = DOMUtils.getChildText(childElement);
                            // Text children are converted against the declared item type, not any
                            // runtime class.
                            Object value = itemStrategy.convertToObject(itemType, textContent);
                            addItemToTarget(target, value, items);
                        }
                    }

                    // Set the collection field/method
                    target.set(o, target.getCollection(items));
                }
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }

            MarshallingException ex = new MarshallingException("Unable to unmarshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
}
