/*
 * Holds the XML annotation found on a field or method and turns it into a marshalling strategy. A
 * subclass sets one of the five supported annotation types through setAnnotation.
 * getMarshallingStrategy then reads that annotation's strategy class and instantiates it through
 * its no-argument constructor, creating a new strategy on each call.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.annotation.Annotation;

/**
 * The base class of AnnotatedTarget implementations.
 */
public abstract class AbstractAnnotatedTarget<T> implements AnnotatedTarget<T> {
    /**
     * Null until setAnnotation is called; until then getMarshallingStrategy fails, because null
     * matches none of the annotation types.
     */
    private Annotation annotation;
    
    /**
     * Constructs a new AnnotatedTarget instance.
     */
    protected AbstractAnnotatedTarget() {
        // nop
    }
    
    /**
     * Rejecting null means that an annotation, once set, can never be cleared.
     */
    protected void setAnnotation(Annotation newAnnotation) {
        if (newAnnotation == null) {
            throw new IllegalArgumentException("The parameter a must be non-null.");
        }
        annotation = newAnnotation;
    }
    
    public Annotation getAnnotation() {
        return annotation;
    }
    
    public MarshallingStrategy getMarshallingStrategy() throws MarshallingException {
        try {
            MarshallingStrategy strategy = null;
            if (getAnnotation() instanceof XMLAttribute) {
                // Class.newInstance needs an accessible no-argument constructor; when
                // instantiation fails, the reflective exception is wrapped by the catch below.
                strategy = (MarshallingStrategy) ((XMLAttribute) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLBasicElement) {
                strategy = (MarshallingStrategy) ((XMLBasicElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLDelimitedCollectionElement) {
                strategy = (MarshallingStrategy) ((XMLDelimitedCollectionElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLNestedCollectionElement) {
                strategy = (MarshallingStrategy) ((XMLNestedCollectionElement) getAnnotation()).strategy().newInstance();
            }
            else if (getAnnotation() instanceof XMLNestedMapElement) {
                strategy = (MarshallingStrategy) ((XMLNestedMapElement) getAnnotation()).strategy().newInstance();
            }
            else {
                // Any other annotation type, or no annotation at all, ends here, and the catch
                // below rethrows this exception unchanged.
                throw new MarshallingException("Unable to determine marshalling strategy!");
            }
            return strategy;
        }
        catch (Exception e) {
            // Runtime exceptions pass through unchanged, and the MarshallingException thrown above
            // is rethrown as is. Checked reflective failures such as InstantiationException are
            // wrapped in a new MarshallingException that keeps them as its cause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof MarshallingException) {
                throw (MarshallingException) e;
            }
            MarshallingException ex = new MarshallingException("Unable to determine marshalling strategy: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
    
    /** 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Shows only the runtime class name, for example "[pkg.SomeTarget]", and none of the
        // annotation.
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(getClass().getName());
        s.append("]");
        return s.toString();
    }
}
