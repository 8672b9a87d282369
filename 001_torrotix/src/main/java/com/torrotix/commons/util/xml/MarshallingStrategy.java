package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import org.w3c.dom.Element;

/**
 * Reads and writes one annotated target of an object as XML beneath a parent element.
 * HandleMarshallingStrategy and DelimitedCollectionElementMarshallingStrategy rethrow
 * RuntimeExceptions unchanged and wrap checked failures in MarshallingException.
 */
public interface MarshallingStrategy {
    /**
     * Prepares the marshalling of the target into a specified XML element.
     * 
     * @param o the object on which the annotated target is associated with.
     * @param target the annotated target (with the annotated element)
     * @param rootElement the element to append the marshalled data to.
     * 
     * @exception MarshallingException thrown if an exception occurs during marshalling.
     */
    public void marshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException;
    
    /**
     * Prepares the unmarshalling of the target's annotated element into the target's type.
     * 
     * @param o the object on which the annotated target is to reside.
     * @param target the annotated target (with the annotated element)
     * @param rootElement the element to find the child element for unmarshalling.
     * 
     * @exception MarshallingException thrown if an exception occurs during unmarshalling.
     */
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement)
    throws MarshallingException;
}
