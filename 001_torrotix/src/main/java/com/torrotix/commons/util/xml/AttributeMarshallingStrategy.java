/*
 * Maps one annotated member to a single XML attribute on the element of its owning object. The
 * @XMLAttribute annotation supplies the attribute name and an item strategy class, which turns
 * values into strings and back. marshal writes the attribute only for non-null values. unmarshal
 * sets the member only when the attribute is present.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLAttribute;

import java.lang.annotation.Annotation;

import org.w3c.dom.Element;

public class AttributeMarshallingStrategy 
extends AbstractMarshallingStrategy {
    public AttributeMarshallingStrategy() {
        // default
    }

    public void marshal(
                Object o, 
                AnnotatedTarget target, 
                Element rootElement) 
    throws MarshallingException {
        try {
            XMLAttribute attr = getDefiningAnnotation(target);
            
            // A fresh item strategy is built on every call from its no-arg constructor. Its
            // construction failures are wrapped below.
            ItemMarshallingStrategy itemStrategy = (ItemMarshallingStrategy)attr.itemStrategy().newInstance();
            Object value = target.get(o);
            
            // A null value writes no attribute, so a later unmarshal leaves the member at its
            // constructed value rather than setting null.
            if (value != null) {
                String s = itemStrategy.convertToString(value);
                rootElement.setAttribute(attr.name(), s);
            }
        } catch (Exception e) {
            // Runtime and marshalling exceptions are rethrown as they are. Any other checked
            // exception is wrapped with its cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    public void unmarshal(
                Object o, 
                AnnotatedTarget target,
                Element rootElement) 
    throws MarshallingException {
        try {
            XMLAttribute attr = getDefiningAnnotation(target);
            
            ItemMarshallingStrategy itemStrategy = (ItemMarshallingStrategy)attr.itemStrategy().newInstance();
            String attributeValue = rootElement.getAttribute(attr.name());

            // DOM getAttribute returns an empty string for a missing attribute, so hasAttribute
            // separates absent from present-but-empty. An empty value still goes through
            // convertToObject.
            if (rootElement.hasAttribute(attr.name())) {
                Object value = itemStrategy.convertToObject(target.getType(), attributeValue);
                target.set(o, value);
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            MarshallingException ex = new MarshallingException("Unable to marshal element: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
    
    private XMLAttribute getDefiningAnnotation(AnnotatedTarget target) {
        Annotation annotation = target.getAnnotation();
        if (!(annotation instanceof XMLAttribute)) {
            throw new IllegalStateException(
                    "The annotated target must be of type @XMLAttribute to use this strategy.");
        }
        return (XMLAttribute)(target.getAnnotation());
    }
}
