/*
 * Converts an annotated Map property to and from XML: a wrapper element holds one entry element
 * per map entry, each containing a key element and a value element. Their CDATA text comes from
 * separate key and value strategies. Unmarshalling finds entry elements by name and converts the
 * key and value text back using the annotation's keyType and valueType. It keeps only pairs where
 * both results are non-null, fills a HashMap through target.put, and then sets target.getMap(map)
 * on the object. Element names, types and strategy classes all come from the target's
 * XMLNestedMapElement annotation.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NestedMapElementMarshallingStrategy
extends AbstractMarshallingStrategy {

    /**
     * {@inheritDoc}
     */
    @Override
    public void marshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {

        try {
            AnnotatedMapTarget target = (AnnotatedMapTarget) t;
            XMLNestedMapElement annotation = (XMLNestedMapElement)target.getAnnotation();
            // Key and value may use different strategies, and each is instantiated fresh per call
            // through its no-argument constructor.
            ItemMarshallingStrategy keyStrategy =
                    (ItemMarshallingStrategy) annotation.keyStrategy().newInstance();
            ItemMarshallingStrategy valueStrategy =
                    (ItemMarshallingStrategy) annotation.valueStrategy().newInstance();

            // A null map writes no wrapper element at all, while an empty map writes an empty
            // wrapper.
            Map map = (Map)target.get(o);
            if (map != null) {
                Document doc = rootElement.getOwnerDocument();
                Element element = doc.createElement(annotation.name());

                // The target's iterator is expected to yield Map.Entry objects; the cast below
                // relies on that.
                Iterator it = target.iterator(map);
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();

                    Object key = entry.getKey();
                    String keyStr = keyStrategy.convertToString(key);
                    CDATASection keyCDATA = doc.createCDATASection(keyStr);

                    Object value = entry.getValue();
                    String valueStr = valueStrategy.convertToString(value);
                    CDATASection valueCDATA = doc.createCDATASection(valueStr);

                    // For example, with name "props", entryName "entry", keyName "k" and valueName
                    // "v", the map {a=1} becomes props > entry > (k: CDATA "a", v: CDATA "1").
                    Element child = doc.createElement(annotation.entryName());
                    Element keyElement = doc.createElement(annotation.keyName());
                    Element valueElement = doc.createElement(annotation.valueName());
                    keyElement.appendChild(keyCDATA);
                    valueElement.appendChild(valueCDATA);

                    child.appendChild(keyElement);
                    child.appendChild(valueElement);

                    element.appendChild(child);
                }

                // The wrapper is appended only after all entries are built, so a conversion
                // failure leaves rootElement unchanged.
                rootElement.appendChild(element);
            }
        }
        catch (Exception e) {
            // Runtime and marshalling exceptions pass through unchanged; anything else is wrapped
            // with its cause kept.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }

            MarshallingException ex =
                    new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unmarshal(Object o, AnnotatedTarget t, Element rootElement)
    throws MarshallingException {

        try {
            AnnotatedMapTarget target = (AnnotatedMapTarget) t;
            XMLNestedMapElement annotation = (XMLNestedMapElement)target.getAnnotation();
            ItemMarshallingStrategy keyStrategy =
                (ItemMarshallingStrategy) annotation.keyStrategy().newInstance();
            ItemMarshallingStrategy valueStrategy =
                (ItemMarshallingStrategy) annotation.valueStrategy().newInstance();

            // Find the overall content
            Element element = DOMUtils.getFirstChild(rootElement, annotation.name());
            if (element != null) {
                // Retrieve the list of entries
                List childElements = DOMUtils.getChildElementList(element, annotation.entryName());
                if (childElements != null) {
                    // Collect information from the entries and create them
                    Map map = new HashMap();
                    for (Element childElement : (List<Element>)childElements) {
                        // Retrieve the key value
                        Element keyElement = DOMUtils.getFirstChild(childElement, annotation.keyName());
                        String keyContent = DOMUtils.getChildText(keyElement);
                        Object key = keyStrategy.convertToObject(
                            annotation.keyType(), keyContent);

                        // Retrieve the value value
                        Element valueElement =
                            DOMUtils.getFirstChild(childElement, annotation.valueName());
                        String valueContent = DOMUtils.getChildText(valueElement);
                        Object value = valueStrategy.convertToObject(
                            annotation.valueType(), valueContent);

                        // If everything is valid, put the value into the map
                        if (key != null && value != null) {
                            target.put(key, value, map);
                        }
                    }
                    // Set the map field/method
                    target.set(o, target.getMap(map));
                }
            }
        }
        catch (Exception e) {
            // Same exception handling as marshal: runtime and marshalling exceptions are rethrown
            // as is, and others are wrapped with their cause.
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
