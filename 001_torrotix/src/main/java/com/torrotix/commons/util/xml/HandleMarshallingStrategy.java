/*
 * Marshals a Handle-typed member as one empty XML element whose class and id attributes hold the
 * handle's target class name and id. It reads such an element back into a new Handle. The element
 * name comes from the member's XMLBasicElement annotation, so the target must carry that
 * annotation.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HandleMarshallingStrategy implements MarshallingStrategy {
    /**
     * @see com.torrotix.commons.util.xml.MarshallingStrategy#marshal
     * (java.lang.Object, com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void marshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException {
        try {
            Document doc = rootElement.getOwnerDocument();

            // Only Handle targets are supported
            if (!Handle.class.equals(target.getType())) {
                throw new MarshallingException("HandleMarshallingStrategy expects a target type of " +
                    Handle.class.getName());
            } else {
                Handle handle = (Handle) target.get(o);
                // A null handle writes no element, which unmarshal later reads back as null; for
                // id 42, the element is written with id="42".
                if (handle != null){
                    XMLBasicElement basicElement = (XMLBasicElement) target.getAnnotation();
                    Element element = doc.createElement(basicElement.name());
                    element.setAttribute("class", handle.getTargetClass().getName());
                    element.setAttribute("id", String.valueOf(handle.getId()));
                    rootElement.appendChild(element);
                }
            }

        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            } else {
                MarshallingException ex =
                    new MarshallingException("Unable to marshal object: " + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.MarshallingStrategy#unmarshal
     * (java.lang.Object, com.torrotix.commons.util.xml.AnnotatedTarget, org.w3c.dom.Element)
     */
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException {
        try {
            XMLBasicElement basicElement = (XMLBasicElement) target.getAnnotation();
            ItemMarshallingStrategy itemStrategy =
                (ItemMarshallingStrategy) basicElement.itemStrategy().newInstance();

            Element childElement = DOMUtils.getFirstChild(rootElement, basicElement.name());
            Handle handle = null;
            // When the element is absent, handle stays null and the target is still set, which
            // clears any value it held.
            if (childElement != null){
                String handleClass = childElement.getAttribute("class");
                String handleId = childElement.getAttribute("id");
                // The class attribute must name a loadable class, or a ClassNotFoundException is
                // wrapped below; a non-numeric id makes parseLong throw NumberFormatException,
                // which passes out unchanged as an unchecked exception.
                handle = new Handle(Class.forName(handleClass), Long.parseLong(handleId));
            }

            target.set(o, handle);

        } catch (Exception e) {
            // Unchecked exceptions pass through as they are; other failures become a
            // MarshallingException with the original kept as the cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            } else {
                MarshallingException ex = new MarshallingException("Unable to unmarshal " +
                "object: " + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }
}
